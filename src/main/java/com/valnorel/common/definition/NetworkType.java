package com.valnorel.common.definition;

/**
 * This enum is used for nat detection results.
 */
public enum NetworkType
{
    E_NETWORK_BLOCKED, ///< blocked
    E_NETWORK_SYMMETRIC_FW, ///< symmetric FW
    E_NETWORK_OPEN, ///< open
    E_NETWORK_FULLCONE_NAT, ///< full cone NAT
    E_NETWORK_SYMMETRIC_NAT, ///< symmetric NAT
    E_NETWORK_PORTRESTRICTED_NAT, ///< port restricted NAT
    E_NETWORK_RESTRICTEDCONE_NAT, ///< restricted cone NAT
    /**
     * E_NETWORK_COUNT is a constant and is returned by values(). E_NETWORK_UNKNOWN follows it, so
     * its ordinal lies beyond the count.
     */
    E_NETWORK_COUNT, ///< count
    E_NETWORK_UNKNOWN, ///< unknown
}
