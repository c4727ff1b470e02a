/*
 * Declares ten call flow kinds, and their order sets each constant's ordinal.
 */
package co.prisalor.utils.app.constants;

/**
 * Call flow type enum
 */
public enum CallFlowType {

    CALL_OUT,
    CALL_BACK,
    VOIP_OUT,
    CONFERENCE,
    P2P,
    P2P_INCOMING,
    MISSED,
    INCOMING,
    OUTGOING,
    UNKNOWN
}
