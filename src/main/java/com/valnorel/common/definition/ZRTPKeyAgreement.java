package com.valnorel.common.definition;

public enum ZRTPKeyAgreement
{
    E_ZRTP_KEY_DH3K, ///< key agreement 3072 bit DH
    E_ZRTP_KEY_DH2K, ///< key agreement 2048 bit DH
    E_ZRTP_KEY_EC25, ///< key agreement using ECDH 256
    E_ZRTP_KEY_EC38, ///< key agreement using ECDH 384
    /**
     * PRSH and MULT are key-agreement modes, not DH group sizes.
     */
    E_ZRTP_KEY_PRSH, ///< Pre shared secret
    E_ZRTP_KEY_MULT, ///< Multi stream
}
