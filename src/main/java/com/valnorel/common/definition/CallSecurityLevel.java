package com.valnorel.common.definition;

/**
 * The level of security active relevant for sensitive data.
 */
public enum CallSecurityLevel
{
    E_CALL_SECURITY_NONE, ///< no security
    /**
     * The UNCOFRIMED spelling is part of the constant name, so valueOf() needs it exactly as
     * written.
     */
    E_CALL_SECURITY_ZRTP_UNCOFRIMED, ///< zrtp, uncofrimed
    E_CALL_SECURITY_ZRTP_SRTP, ///< zrtp + srtp
    E_CALL_SECURITY_SDES_SRTP, ///< m-line based sdes and srtp
}
