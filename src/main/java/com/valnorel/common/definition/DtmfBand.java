package com.valnorel.common.definition;

public enum DtmfBand
{
    E_DTMF_MEDIA_INBAND, ///< in-band media stream
    E_DTMF_MEDIA_OUTBAND, ///< out-of-band media stream
    E_DTMF_SIGNALLING_OUTBAND, ///< inside signalling messages
    E_DTMF_UNKNOWN, ///< unknown band
    /**
     * This constant is declared after E_DTMF_UNKNOWN, so it is not grouped with the other
     * signalling value by ordinal.
     */
    E_DTMF_SIGNALLING_OUTBAND_SYMBOLIC, ///< symbolic dtmf events inside signalling messages
}
