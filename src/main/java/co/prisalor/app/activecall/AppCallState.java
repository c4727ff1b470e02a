/*
 * Lifecycle states of a call, passed to call-state listeners.
 */
package co.prisalor.app.activecall;

public enum  AppCallState {
    ACTIVE,
    COMPLETED,
    CONNECTING,
    RINGING,
    HANG_REQUESTED,


}
