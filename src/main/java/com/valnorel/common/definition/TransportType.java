package com.valnorel.common.definition;

public enum TransportType
{
    E_TRANSPORT_UDP, ///< UDP
    E_TRANSPORT_TCP, ///< TCP
    E_TRANSPORT_TLS, ///< TLS
    /**
     * E_TRANSPORT_COUNT is itself a constant. E_TRANSPORT_UNKNOWN comes after it.
     */
    E_TRANSPORT_COUNT, ///< number of supported transport protocols
    E_TRANSPORT_UNKNOWN, ///< unknown - default
}
