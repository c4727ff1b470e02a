package com.valnorel.common.definition;

public enum ProtoType
{
    PROTO_SIP, ///< sip protocol
    PROTO_IAX, ///< iax protocol
    PROTO_MISC, ///< misc protocol
    PROTO_UNKNOWN, ///< unknown protocol
    /**
     * PROTO_GSM is declared after PROTO_UNKNOWN, so the ordinal order does not group the known
     * protocols together.
     */
    PROTO_GSM, ///< gsm protocol
}
