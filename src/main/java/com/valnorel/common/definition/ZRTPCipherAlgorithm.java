package com.valnorel.common.definition;

public enum ZRTPCipherAlgorithm
{
    /**
     * The digit after each cipher name selects the key size: 1 is 128 bits, 2 is 192 bits and 3 is
     * 256 bits.
     */
    E_ZRTP_CIPHER_AES1, ///< AES 128 bit CTR mode
    E_ZRTP_CIPHER_AES2, ///< AES 192 bit CTR mode
    E_ZRTP_CIPHER_AES3, ///< AES 256 bit CTR mode
    E_ZRTP_CIPHER_2FS1, ///< Twofish 128 bit CFB mode
    E_ZRTP_CIPHER_2FS2, ///< Twofish 192 bit CFB mode
    E_ZRTP_CIPHER_2FS3, ///< Twofish 256 bit CFB mode
}
