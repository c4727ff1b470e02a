package co.dornevex.droid.sipwrapper;

import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.IncomingCallEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.events.RegistrationStateEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtcpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;

/**
 * No method is abstract and every body is empty, so a subclass overrides only the events it
 * handles.
 */
public abstract class SIPListener
{
    /**
     * this is called if there is a change in SIPServer registration state, for example registration succeeded or unregistered due to error
     */
    public void onRegistrationStateChange(RegistrationStateEvent e)
    {
    }

    public void onIncomingCallEvent(IncomingCallEvent e)
    {
    }

    /**
     * this is called if there is a change in SIPCall state.For example call Trying, Early, Confirmed, Disconnected, etc.
     */
    public void onCallStateChange(CallStateChangeEvent e)
    {
    }

    /**
     * this is called if there is remote rtp ip/port
     */
    public void onRemoteRtpAddressReceived(RemoteRtpAddressReceivedEvent e)
    {
    }

    /**
     * this is called if there is remote rtcp ip/port
     */
    public void onRemoteRtcpAddressReceived(RemoteRtcpAddressReceivedEvent e)
    {
    }

    /**
     * Client and receiver RTCP statistics arrive through separate callbacks, each with its own
     * stat type.
     */
    public void onClientRtcpStat(ClientRtcpStat e)
    {
    }

    public void onReceiverRtcpStat(ReceiverRtcpStat e)
    {
    }

    public void onNetworkRating(NetworkRatingEvent e)
    {
    }


}
