package com.valnorel.common.definition;

/**
 * Each protocol has a local and a remote entry, always in that order, with UNKNOWN and WRAPPER
 * first.
 */
public enum ErrorLayer
{
    E_LAYER_UNKNOWN, ///< unknown layer
    E_LAYER_WRAPPER, ///< lib layer
    E_LAYER_SIP_LOCAL, ///< local sip
    E_LAYER_SIP, ///< remote sip
    E_LAYER_IAX_LOCAL, ///< local iax
    E_LAYER_IAX, ///< remote iax
    E_LAYER_UNDEF_LOCAL, ///< local undefined
    E_LAYER_UNDEF, ///< remote undefined
    E_LAYER_RTSP_LOCAL, ///< local rtsp
    E_LAYER_RTSP, ///< remote rtsp
}
