package com.valnorel.common.definition;

public enum PeerState
{
    /**
     * The states are declared in dialog progression order, with E_PEER_UNKNOWN as the last entry.
     */
    E_PEER_TRYING, ///< "Trying"
    E_PEER_PROCEEDING, ///< "Proceeding"
    E_PEER_EARLY, ///< "Early"
    E_PEER_CONFIRMED, ///< "Confirmed"
    E_PEER_TERMINATED, ///< "Terminated"
    E_PEER_UNKNOWN, ///< Unknown
}
