/*
 * Enumerates three call flows: call-out, call-back and VoIP-out.
 */
package co.prisalor.app.conman;

public enum CallFlowType {
    CALL_OUT, CALL_BACK, VOIP_OUT;
}
