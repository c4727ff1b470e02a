package com.valnorel.common.definition;

/**
 * Preferred secure suite (multiple values don't make much sense).
 */
public enum SecureSuite
{
    /**
     * The header notes that only one preferred suite makes sense.
     */
    E_SECURE_SSLv23, ///< SSL/TLS v2/3
    E_SECURE_TLSv1, ///< TLS v1
    E_SECURE_UNKNOWN, ///< unknown security suite
}
