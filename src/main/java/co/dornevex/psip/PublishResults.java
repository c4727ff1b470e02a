/*
 * Posts SIP events to the default greenrobot EventBus from the SIPScheduler thread rather than the
 * caller's thread. Each post method either wraps its input in an event type or passes it through
 * as is, then hands it to postEvent. SIPScheduler.init must have run first, because postEvent
 * fetches the scheduler on every call.
 */
package co.dornevex.psip;

import co.dornevex.droid.sipwrapper.SIPCall;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.IncomingCallEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.events.RegistrationStateEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;
import co.dornevex.droid.sipwrapper.stat.StatUtils;

import de.greenrobot.event.EventBus;

public class PublishResults {

    private static PublishResults instance;
    private static EventBus eventBus;

    public PublishResults() {
        eventBus = EventBus.getDefault();
    }

    public static synchronized PublishResults getInstance() {
        if (instance == null) {
            instance = new PublishResults();
        }

        return instance;
    }

    public void postRegistrationState(SipAccount sipAccount) {
        final RegistrationStateEvent event = new RegistrationStateEvent(sipAccount);
        postEvent(event);
    }

    public void postIncomingCall(SIPCall SIPCall) {
        final IncomingCallEvent event = new IncomingCallEvent(SIPCall);
        postEvent(event);
    }

    /**
     * The identifier and state are read now, on the caller's thread, so the event holds the state
     * as it was at this call even if the task runs later.
     */
    public void postCallStateChange(SIPCall SIPCall) {
        final CallStateChangeEvent event = new CallStateChangeEvent(SIPCall.getUniqueCallIdentifier(),
                SIPCall.getCallState());
        postEvent(event);
    }

    public void postRemoteRtpAddress(SIPCall sipCall, TransportEndpointAddress remoteAddress) {
        final RemoteRtpAddressReceivedEvent event = new RemoteRtpAddressReceivedEvent(sipCall
                .getUniqueCallIdentifier(), remoteAddress);
        postEvent(event);
    }

    public void postCall(PJCall pjCall) {
        postEvent(pjCall);
    }

    public void postClientRtcpStat(ClientRtcpStat clientRtcpStat) {
        postEvent(clientRtcpStat);
    }

    public void postReceiverRtcpStat(ReceiverRtcpStat receiverRtcpStat) {
        // The stat first goes through StatUtils.dropOutlierRtt, and whatever that returns is what
        // gets posted.
        receiverRtcpStat = StatUtils.dropOutlierRtt(receiverRtcpStat);
        postEvent(receiverRtcpStat);
    }

    public void postNetworkRating(NetworkRatingEvent networkRatingEvent) {
        postEvent(networkRatingEvent);
    }

    /**
     * Subscribers are reached only when the scheduler runs this task. Posts from one caller keep
     * their order only if the executor runs tasks in submission order.
     */
    private void postEvent(final Object event) {
        SIPScheduler.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                eventBus.post(event);
            }
        });
    }
}
