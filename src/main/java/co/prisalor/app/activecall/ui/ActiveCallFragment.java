/*
 * Drives the in-call screen. It binds the call panel, then switches between the live state and the
 * hang-up-requested state named by the "extra_call_state" argument. While the call is live, a
 * Timer ticks once a second to show the elapsed time and refresh the call cost. Event-bus
 * callbacks map network ratings onto the quality indicator and show a dialog when a UDP port is
 * blocked; timer ticks and rating updates reach the views through RingoExecutors.ui.
 */
package co.prisalor.app.activecall.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.RingoExecutors;
import co.prisalor.app.activecall.UdpPortBlockedEvent;
import co.prisalor.app.activecall.ui.dialog.PortBlockDialog;
import co.prisalor.app.activecall.ui.views.DialPad;
import co.prisalor.app.activecall.ui.views.EditBox;
import co.prisalor.app.activecall.ui.views.NetworkQualityIndicator;
import co.prisalor.app.activecall.ui.views.TotalCallCostView;
import co.prisalor.app.conman.PriceInfo;
import co.prisalor.utils.app.constants.CallFlowType;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.events.NetworkRating;
import co.dornevex.droid.sipwrapper.events.NetworkRatingEvent;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActiveCallFragment extends BaseCallFragment {
    /**
     * Hours, minutes and seconds, each zero-padded to two digits.
     */
    private static final String TIME_FORMAT = "%02d:%02d:%02d";
    private static final long CALL_TIME_UPDATE_PERIOD_IN_MILLISECONDS = 1000;
    private static ILogger logger = LogFactoryWrapper.getLogger(ActiveCallFragment.class.getSimpleName());
    private TextView callStatusView;
    private Timer timer;
    private View callEndButton;
    private NetworkQualityIndicator connectivityStatus;
    private TotalCallCostView totalCallCostView;
    private EditBox editBox;
    private View callConnectivityContainer;

    /**
     * A new dialog is shown for every event that reports a blocked port; an event reporting an
     * open port is only logged.
     */
    public void onEvent(UdpPortBlockedEvent event) {
        logger.logFormatted(LOG_LEVEL.DEBUG, "udp port blocked: {}", event);
        if (event.isPortBlocked()) {
            PortBlockDialog portBlockDialog = new PortBlockDialog();
            portBlockDialog.show(getFragmentManager(), PortBlockDialog.class.getSimpleName());
        }
    }

    public void onEvent(final NetworkRatingEvent event) {
        final NetworkRating level = event.getLevel();
        // The rating is read here, and the view change is handed to the ui executor instead of
        // running on the thread that delivers the event.
        RingoExecutors.ui.execute(() -> updateNetworkQuality(level));
    }

    void updateNetworkQuality(NetworkRating networkRating) {
        connectivityStatus.setQuality(toQuality(networkRating));
    }

    /**
     * VERY_BAD maps to POOR, BAD to FAIR, PERFECT to EXCELLENT and NORMAL to NORMAL; any other
     * rating falls back to POOR.
     */
    private NetworkQualityIndicator.Quality toQuality(NetworkRating networkRating) {
        NetworkQualityIndicator.Quality quality;
        switch (networkRating) {
            case VERY_BAD:
                quality = NetworkQualityIndicator.Quality.POOR;
                break;
            case BAD:
                quality = NetworkQualityIndicator.Quality.FAIR;
                break;
            case PERFECT:
                quality = NetworkQualityIndicator.Quality.EXCELLENT;
                break;
            case NORMAL:
                quality = NetworkQualityIndicator.Quality.NORMAL;
                break;
            default:
                quality = NetworkQualityIndicator.Quality.POOR;
                break;
        }
        return quality;
    }

    @Override
    protected void bindCallPanel(Bundle bundle, View view, CallItem call) {
        super.bindCallPanel(bundle, view, call);
        callEndButton = view.findViewById(R.id.call_end);
        callPanelUpperView.setVisibility(View.VISIBLE);
        callConnectivityContainer = view.findViewById(R.id.connectivity_container);
        callStatusView = (TextView) view.findViewById(R.id.call_status_or_time);
        connectivityStatus = (NetworkQualityIndicator) view.findViewById(R.id.connectivity_status);
        totalCallCostView = (TotalCallCostView) view.findViewById(R.id.call_screen_total_cost);
        totalCallCostView.setVisibility(View.VISIBLE);
        callPanelUpperView.setDTMFButtonListener(createDtmfToggleListener());
        editBox = (EditBox) view.findViewById(R.id.calling_screen_edit_box);
        DialPad dialPadView = (DialPad) view.findViewById(R.id.call_screen_dtmf);
        dialPadView.setDialListener(createDialListener());
        View callRateView = view.findViewById(R.id.call_screen_rate);
        // The base class binds the rate for non-P2P calls, but this screen hides it and shows the
        // running total cost instead.
        callRateView.setVisibility(View.GONE);
        // Runs last because it uses the end button, status view and connectivity container found
        // above.
        updateCallState(getArguments(), call);
    }

    private DialPad.DialListener createDialListener() {
        return s -> sendDtmf(s);
    }

    private void sendDtmf(String s) {
        editBox.insertText(s);
        callManager.sendDtmf(call.getUniqueCallIdentifier(), s, false);
    }

    @Override
    public void applyArguments(Bundle arguments) {
        updateCallState(arguments, call);
    }

    /**
     * valueOf throws if the argument holds no AppCallState name. Any running timer is cancelled
     * first, so a repeated call leaves only the newly started timer ticking.
     */
    private void updateCallState(Bundle bundle, final CallItem call) {
        AppCallState appCallState = AppCallState.valueOf(bundle.getString("extra_call_state"));
        stopTimer();
        if (appCallState.equals(AppCallState.HANG_REQUESTED)) {
            // Once a hang-up is requested the end button stops responding, and the time and cost
            // are shown once more without restarting the timer.
            callEndButton.setClickable(false);
            callEndButton.setEnabled(false);
            showCallStatus();
            callPanelUpperView.disableAudioControls();
            updateCallCost(this.call, getElapsedMinutes());
        } else {
            callConnectivityContainer.setVisibility(View.VISIBLE);
            callPanelUpperView.enableMuteButton();
            callPanelUpperView.onCallItemChanged(call);
            callPanelUpperView.enableDtmfButton();
            callEndButton.setEnabled(true);
            callEndButton.setOnClickListener(callPanelViewHelper.createEndCallListener(call));
            timer = new Timer();
            // There is no initial delay, so the time shows at once and then every 1000 ms.
            timer.scheduleAtFixedRate(createTimerTask(), 0L, CALL_TIME_UPDATE_PERIOD_IN_MILLISECONDS);
        }
    }

    private View.OnClickListener createDtmfToggleListener() {
        return new View.OnClickListener() {
            // Each listener keeps its own flag, starting hidden, so the first click shows the dial
            // pad container and the next one hides it.
            private boolean isVisible = false;

            @Override
            public void onClick(View v) {
                isVisible = !isVisible;
                int param = isVisible ? View.VISIBLE : View.GONE;
                getView().findViewById(R.id.call_screen_dtmf_container).setVisibility(param);
            }
        };
    }

    private void showCallStatus() {
        Long startTime = callManager.getStartTime(call.getUniqueCallIdentifier());
        // Without a recorded start time the status text is left unchanged.
        if (startTime != null) {
            String totalCallTimeString = formatElapsedTime();
            callStatusView.setText(totalCallTimeString);
            callConnectivityContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    private void stopTimer() {
        // A cancelled Timer cannot be scheduled again, which is why updateCallState creates a new
        // one.
        if (timer != null) {
            timer.cancel();
        }
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Visibility is checked on the timer thread to skip posting, and again when the
                // update runs, because the fragment may have been hidden in between.
                if (isVisible()) {
                    RingoExecutors.ui.execute(() -> updateTimer());
                }
            }

            private void updateTimer() {
                if (isVisible()) {
                    updateCallTimer();
                }
            }
        };
    }

    void updateCallTimer() {
        String totalCallTimeString = formatElapsedTime();
        callStatusView.setText(totalCallTimeString);
        long elapsedMinutes = getElapsedMinutes();
        updateCallCost(this.call, elapsedMinutes);
    }

    /**
     * Each field is the remainder after removing the larger unit: 3,725,000 ms gives 1 hour, 62 −
     * 60 = 2 minutes and 3,725 − 3,720 = 5 seconds, shown as 01:02:05.
     */
    private String formatElapsedTime() {
        Long elapsedTimeInMillis = getElapsedMillis();
        return String.format(TIME_FORMAT, TimeUnit.MILLISECONDS.toHours(elapsedTimeInMillis),
                TimeUnit.MILLISECONDS.toMinutes(elapsedTimeInMillis)
                        - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTimeInMillis)),
                TimeUnit.MILLISECONDS.toSeconds(elapsedTimeInMillis)
                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(elapsedTimeInMillis)));
    }

    /**
     * P2P calls hide the cost view. For other calls, every run asks for a fresh price future for
     * the callee's number, and the cost view combines it with the user's primary country and the
     * elapsed minutes.
     */
    private void updateCallCost(CallItem call, long elapsedMinutes) {
        if (call.isP2PCall()) {
            totalCallCostView.setVisibility(View.GONE);
        } else {
            final ListenableFuture<PriceInfo> priceInfoListenableFuture =
                    this.conmanService.getPrice(call.getContactItem().getPhoneNumber(), CallFlowType.VOIP_OUT);
            final String callerCountryPhone = this.zeusService.getProfile().getPrimaryCountry();
            totalCallCostView.bindCostFuture(priceInfoListenableFuture, callerCountryPhone, elapsedMinutes);
        }
    }
}
