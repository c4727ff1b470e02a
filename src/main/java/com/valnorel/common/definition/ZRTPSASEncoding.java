package com.valnorel.common.definition;

public enum ZRTPSASEncoding
{
    /**
     * Only two SAS encodings are defined, Base 32 and Base 256.
     */
    E_ZRTP_SAS_B32, ///< Preferred SAS encoding Base 32
    E_ZRTP_SAS_B256, ///< Preferred SAS encoding Base 256
}
