/*
 * Shows the status of an outgoing call that is not connected yet, with an end-call button. The
 * status line turns the call state name in the arguments back into an AppCallState, showing the
 * ringing text for RINGING and the connecting text for every other state. It is refreshed when the
 * hosting activity passes new arguments.
 */
package co.prisalor.app.activecall.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.prisalor.R;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.UdpPortBlockedEvent;
import co.prisalor.app.activecall.ui.dialog.PortBlockDialog;
import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;

public class OutgoingCallFragment extends BaseCallFragment {

    private ILogger logger = LogFactoryWrapper.getLogger(OutgoingCallFragment.class.getSimpleName());

    public void onEvent(final UdpPortBlockedEvent udpPortBlockedEvent) {
        logger.logFormatted(LOG_LEVEL.DEBUG, "event received {}", udpPortBlockedEvent);
        // Events reporting an open port are only logged; a blocked port opens a PortBlockDialog
        // tagged with its class name.
        if (udpPortBlockedEvent.isPortBlocked()) {
            PortBlockDialog portBlockDialog = new PortBlockDialog();
            portBlockDialog.show(getFragmentManager(), PortBlockDialog.class.getSimpleName());
        }
    }

    @Override
    protected void bindCallPanel(final Bundle arguments, final View view, final CallItem callItem) {
        super.bindCallPanel(arguments, view, callItem);
        updateCallStatusText(getArguments(), view);
    }

    @Override
    protected void onCallPanelReady(final View view, final CallItem callItem) {
        // The end-call button gets the helper's listener for this call and is enabled once the
        // panel is ready.
        view.findViewById(R.id.call_end).setOnClickListener(callPanelViewHelper.createEndCallListener(callItem));
        view.findViewById(R.id.call_end).setEnabled(true);
    }

    @Override
    public void applyArguments(final Bundle arguments) {
        // Reached when VoipCallActivity keeps this fragment and pushes fresh arguments, so the
        // view must already exist.
        updateCallStatusText(arguments, getView());
    }

    private void updateCallStatusText(final Bundle arguments, final View view) {
        TextView textView = (TextView) view.findViewById(R.id.call_status_or_time);

        // valueOf throws if the stored name is missing or is not an AppCallState constant; for
        // example, "CONNECTING" selects the connecting text.
        AppCallState callState = AppCallState.valueOf(arguments.getString(VoipCallActivity.EXTRA_CALL_STATE));
        if (callState.equals(AppCallState.RINGING)) {
            textView.setText(R.string.ringing);
        } else {
            textView.setText(R.string.connecting);
        }
    }
}
