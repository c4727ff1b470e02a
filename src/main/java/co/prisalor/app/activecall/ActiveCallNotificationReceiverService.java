/*
 * Handles notification actions for a call on a background worker thread. Each intent carries a
 * CallItem plus mute, hang-up and answer flags. Mute is applied to an active call. Hang-up and
 * answer both dismiss the ongoing notification and stop alerts; hang-up then ends the call through
 * CallManager, and answer opens VoipCallActivity with the call item.
 */
package co.prisalor.app.activecall;

import android.app.IntentService;
import android.content.Intent;

import co.prisalor.app.activecall.ui.VoipCallActivity;
import co.prisalor.app.services.VoipCallNotificationService;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.NotificationUtil;

public class ActiveCallNotificationReceiverService extends IntentService {
    private static final String LOG_TAG = ActiveCallNotificationReceiverService.class.getSimpleName();
    public static final String MUTE_CALL = "mute_active_call";
    public static final String HANG_UP_CALL = "hang_up_call";
    public static final String ANSWER_CALL = "answer_call";
    public static final String CALL_ITEM = "call_item";

    public ActiveCallNotificationReceiverService() {
        super("ActiveCallNotificationReceiver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The CALL_ITEM extra is required; without it getUniqueCallIdentifier is called on null
        // and throws a NullPointerException.
        final CallItem callItem = intent.getParcelableExtra(CALL_ITEM);
        final String callIdentifier = callItem.getUniqueCallIdentifier();
        final boolean shouldMute = intent.getBooleanExtra(MUTE_CALL, false);
        final boolean shouldHangUp = intent.getBooleanExtra(HANG_UP_CALL, false);
        final boolean shouldAnswer = intent.getBooleanExtra(ANSWER_CALL, false);

        WiccaLogger.debug(LOG_TAG, "Handling intent: callItem: {}, shouldMute:{}, shouldHang:{}, shouldAnswer:{}",
                callIdentifier, shouldMute, shouldHangUp, shouldAnswer);

        // Missing flags read as false, so any intent for an active call sets mute to its MUTE_CALL
        // value and turns mute off when that extra is absent.
        if (CallManager.getInstance().isActive(callIdentifier)) {
            SoundManager.getInstance().setOutgoingMuteEnabled(shouldMute);
        }

        if (shouldHangUp) {
            VoipCallNotificationService.getInstance().cancelOngoingNotification();
            NotificationUtil.getInstance().stopAlerts();
            CallManager.getInstance().hangUpCall(callIdentifier);
        }
        if (shouldAnswer) {
            VoipCallNotificationService.getInstance().cancelOngoingNotification();
            NotificationUtil.getInstance().stopAlerts();
            final Intent voipCallIntent = new Intent(this, VoipCallActivity.class);
            voipCallIntent.putExtra("extra_call", callItem);
            voipCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed to start an activity from a service context, and with CLEAR_TASK
            // the call screen replaces any existing task for that activity.
            voipCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(voipCallIntent);
        }
    }

}
