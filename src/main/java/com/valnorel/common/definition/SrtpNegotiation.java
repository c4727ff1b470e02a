package com.valnorel.common.definition;

public enum SrtpNegotiation
{
    /**
     * Declaration order fixes ordinal(). Reordering changes any index-based mapping.
     */
    E_SRTP_NONE, ///< srtp none
    E_SRTP_SDES, ///< srtp SDES
    E_SRTP_MIKEY, ///< srtp mikey
    E_SRTP_UNKNOWN, ///< unknown
}
