package com.valnorel.common.definition;

public enum ZRTPHashAlgorithm
{
    E_ZRTP_HASH_S256, ///< Preferred hash algorithm SHA 256 bit
    E_ZRTP_HASH_S384, ///< Preferred hash algorithm SHA 384 bit
    /**
     * The N variants are used as they stand here, without a description.
     */
    E_ZRTP_HASH_N256,
    E_ZRTP_HASH_N384,
}
