/*
 * Call-event callbacks default to no-ops, so subclasses override only what they need.
 */
package co.prisalor.app.activecall;

public abstract class ICallStateListener {
    @Deprecated
    public void onCallItemChanged(CallItem call) {
    }
    public void onCallStateChanged(final CallItem call, final AppCallState state) {
    }
}
