/*
 * Delivers SIP call events and RTCP statistics to each registered SIPListener on the injected
 * executor's threads instead of the caller's. Each on* method wraps its arguments in a Runnable
 * and hands it to scheduleNow. That task then loops over the shared listener list and calls the
 * matching callback. The list is read when the task runs, not when it is queued, so a listener
 * added in between still receives the event.
 */
package com.valnorel.impl;

import co.dornevex.droid.sipwrapper.SIPListener;
import co.dornevex.droid.sipwrapper.TransportEndpointAddress;
import co.dornevex.droid.sipwrapper.events.CallStateChangeEvent;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtcpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.events.RemoteRtpAddressReceivedEvent;
import co.dornevex.droid.sipwrapper.stat.ClientRtcpStat;
import co.dornevex.droid.sipwrapper.stat.ReceiverRtcpStat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ZListenerManager {


    private final ExecutorService _executorService;
    /**
     * Listeners are called in registration order within one event; the field is package-visible.
     */
    final List<SIPListener> _listeners;

    public ZListenerManager(ExecutorService executorService) {
        this._executorService = executorService;
        this._listeners = new ArrayList<>();
    }

    /**
     * Duplicates are not rejected, so a listener added twice is called twice per event.
     */
    public void addListener(SIPListener lisn) {
        _listeners.add(lisn);
    }

    public void onCallChangeEvent(final CallStateChangeEvent event) {
        // Returns once the task is queued, and every listener receives the same event instance.
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    lsn.onCallStateChange(event);
                }
            }
        });
    }

    public void onClientRtcpStat(final ClientRtcpStat stat) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    lsn.onClientRtcpStat(stat);
                }
            }
        });
    }

    public void onNetworkRating(final NetworkRatingEvent event) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    lsn.onNetworkRating(event);
                }
            }
        });
    }

    public void onReceiverRtcpStat(final ReceiverRtcpStat stat) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    lsn.onReceiverRtcpStat(stat);
                }
            }
        });
    }

    /**
     * The Future returned by submit is dropped. If a listener throws, the exception is held in
     * that Future, where nothing reads it, and the loop stops, so later listeners skip that event.
     */
    public void scheduleNow(Runnable r) {
        _executorService.submit(r);
    }

    public void onRemoteRtpAddressReceived(final String callId, final TransportEndpointAddress remoteRtpAddress) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    // A fresh event object is built for each listener, so listeners never share
                    // one instance.
                    lsn.onRemoteRtpAddressReceived(new RemoteRtpAddressReceivedEvent(callId, remoteRtpAddress));
                }
            }
        });
    }

    public void onRemoteRtcpAddressReceived(final String callId, final TransportEndpointAddress remoteRtcpAddress) {
        scheduleNow(new Runnable() {
            @Override
            public void run() {
                for (SIPListener lsn : _listeners) {
                    lsn.onRemoteRtcpAddressReceived(new RemoteRtcpAddressReceivedEvent(callId, remoteRtcpAddress));
                }
            }
        });
    }
}
