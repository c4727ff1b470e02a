package com.valnorel.common.definition;

/**
 * these define items for zrtp usage
 */
public enum ZRTPAuthTag
{
    /**
     * Tag lengths are 32 or 80 bits for HMAC-SHA1 and 32 or 64 bits for Skein-MAC. The constant
     * name encodes the algorithm and the length.
     */
    E_ZRTP_AUTH_HS32, ///< preferred authentication tag HMAC-SHA1 with 32 bit authentication tag
    E_ZRTP_AUTH_HS80, ///< preferred authentication tag HMAC-SHA1 with 80 bit authentication tag
    E_ZRTP_AUTH_SK32, ///< preferred authentication tag Skein-MAC with 32 bit authentication tag
    E_ZRTP_AUTH_SK64, ///< preferred authentication tag Skein-MAC with 64 bit authentication tag
}
