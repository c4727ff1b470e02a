/*
 * Shows and updates the system notifications for calls, driven by events that the default EventBus
 * delivers once initialize has registered the single instance. Each onEvent handler maps a call
 * manager or sound manager event to a notification: an ongoing-call notification with hang-up and
 * mute actions, an incoming-call notification with ignore and answer actions, or a missed-call
 * notification with a call-back action. The id of the notification shown most recently is kept in
 * ongoingNotificationId so that cancelOngoingNotification can remove it. Notification buttons are
 * PendingIntents that either pass the call item to the active-call receiver service or open
 * activities.
 */
package co.prisalor.app.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import co.prisalor.R;
import co.prisalor.app.activecall.ActiveCallNotificationReceiverService;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.activecall.SoundManager;
import co.prisalor.app.activecall.ui.IncomingCallActivity;
import co.prisalor.app.activecall.ui.VoipCallActivity;
import co.prisalor.app.factories.ModuleFactory;
import co.prisalor.app.ui.activities.MainActivity;
import co.prisalor.app.ui.activities.calls.CallInitiatorActivity;
import co.prisalor.app.ui.activities.calls.P2PCallInitiatorActivity;
import co.prisalor.app.ui.models.Call;
import co.prisalor.contacts.store.models.Contact;
import co.prisalor.contacts.store.models.UnsavedContact;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.PhoneNumber;

import de.greenrobot.event.EventBus;

public class VoipCallNotificationService {

    private static final String LOG_TAG = VoipCallNotificationService.class.getSimpleName();

    /**
     * Request codes keep PendingIntents apart: Android matches them by request code plus the
     * intent's target and action, not by extras, so two actions for the same service sharing one
     * code would share a PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its call_item.
     */
    private static final int APP_REQUEST_CODE               = 1000;
    private static final int MUTE_REQUEST_CODE              = 1001;
    private static final int HANGUP_REQUEST_CODE            = 1002;
    private static final int ANSWER_REQUEST_CODE            = 1003;
    private static final int IGNORE_REQUEST_CODE            = 1004;

    /**
     * An ongoing call uses the P2P id only when its call item is P2P; the first ongoing
     * notification, from NewCallAddedEvent, always uses this VoIP id.
     */
    private static final int VOIP_CALL_NOTIFICATION_ID      = 1101;
    private static final int P2P_INCOMING_CALL_NOTIFICATION_ID   = 1102;
    private static final int P2P_ONGOING_CALL_NOTIFICATION_ID    = 1103;
    private static final int P2P_MISSED_CALL_NOTIFICATION_ID     = 1104;

    /**
     * Id of the notification shown most recently by this class. It is 0 before anything has been
     * shown, and every show method overwrites it, the missed-call one included.
     */
    private int ongoingNotificationId = 0;
    /**
     * Set once by initialize; getInstance returns null until then.
     */
    private static VoipCallNotificationService instance = null;

    private Context context;
    private CallManager callManager;

    private VoipCallNotificationService(final Context context, final CallManager callManager) {
        this.context     = context;
        this.callManager = callManager;
    }

    /**
     * Only the first call creates and registers the instance; later calls with another context or
     * call manager are ignored. Registration makes EventBus deliver events to the onEvent methods
     * below, matched by parameter type.
     */
    public static synchronized void initialize(final Context context, final CallManager callManager) {
        if (instance == null) {
            instance = new VoipCallNotificationService(context, callManager);

            // register to receive events
            EventBus.getDefault().register(instance);
        }
    }

    public static synchronized VoipCallNotificationService getInstance() {
        return instance;
    }

    /**
     * ACTIVE hides the last notification, such as the incoming-call one, and shows the ongoing one
     * with mute; hang requests and completion only hide it; other states change nothing.
     */
    public void onEvent(final CallManager.CallStateChangedEvent event) {
        final AppCallState state = event.getAppCallState();
        final CallItem call      = event.getCallItem();

        switch (state) {
            case ACTIVE: {
                cancelOngoingNotification();
                // The mute flag is the inverse of outgoing mute: with outgoing mute off the button
                // is built as mute, and with it on as unmute.
                updateOngoingCallNotification(call, !SoundManager.getInstance().isOutgoingMuteEnabled());
                break;
            }

            case HANG_REQUESTED: case COMPLETED: {
                cancelOngoingNotification();
                break;
            }
        }
    }

    public void onEvent(final CallManager.NewCallAddedEvent event) {
        showOngoingCallNotification(event.getCallItem());
    }

    /**
     * Hides the last notification, then shows the missed-call one. A saved contact is loaded by id
     * and shown from the callback when the lookup succeeds; an unsaved number is wrapped in an
     * UnsavedContact and shown at once.
     */
    public void onEvent(CallManager.MissedCallEvent event) {
        final Long contactId = event.call.getContactItem().getContactId();
        boolean isSavedUser = contactId != null;

        cancelOngoingNotification();
        if (isSavedUser) {
            ModuleFactory.getContactsStore().getContactById(contactId, new ICallback<Contact, Void>() {

                @Override
                public void onSuccess(Contact contact) {
                    showMissedCallNotification(contact);
                }
            });

        } else {
            // show notification for an unsaved number
            PhoneNumber phoneNumber = event.call.getContactItem().getPhoneNumber();
            showMissedCallNotification(new UnsavedContact(phoneNumber));
        }
    }

    /**
     * Rebuilds the ongoing notification for the call manager's active call, using the same
     * inversion of the mute setting as the ACTIVE case.
     */
    public void onEvent(final SoundManager.MuteSettingChangedEvent event) {
        boolean outgoingMuteEnabled = !event.isOutGoingMute();
        updateOngoingCallNotification(callManager.getActiveCall(), outgoingMuteEnabled);
    }

    /**
     * Opens the incoming-call screen first, then posts the incoming notification in its ongoing
     * form by passing false for isCallAdded.
     */
    public void onEvent(CallManager.NewIncomingCallEvent event) {
        Intent incomingCallIntent = createIncomingCallIntent(event.callItem);
        context.startActivity(incomingCallIntent);

        // show an ongoing incoming call notification
        showIncomingCallNotification(event.callItem, false);
    }

    /**
     * Hides whichever id was recorded last, which is 0 if nothing has been shown. The id is not
     * reset, so a second call hides the same id again.
     */
    public synchronized void cancelOngoingNotification() {
        NotificationUtil.getInstance().hideNotification(ongoingNotificationId);
    }

    /**
     * Used for a newly added call: the VoIP id whatever the call type, hang-up as the only action,
     * and the phone number's string in place of a null or empty display name.
     */
    private synchronized void showOngoingCallNotification(final CallItem callItem) {

        String callId = callItem.getUniqueCallIdentifier();
        WiccaLogger.debug(LOG_TAG, "Showing notification for call {}, notificationId {}", callId, VOIP_CALL_NOTIFICATION_ID);
        String name = callItem.getContactItem().getDisplayName();

        name = (name == null || name.isEmpty()) ? callItem.getContactItem().getPhoneNumber().toString() : name;

        NotificationUtil.getInstance().showChronometerNotification(
                VOIP_CALL_NOTIFICATION_ID,
                name,
                context.getString(R.string.ongoing_call),
                createActivityPendingIntent(VoipCallActivity.class),
                new NotificationCompat.Action[]{
                        createHangUpAction(callItem)
                },
                false
        );
        ongoingNotificationId = VOIP_CALL_NOTIFICATION_ID;
    }

    private synchronized void updateOngoingCallNotification(final CallItem callItem, boolean isMuteActive) {

        String name = callItem.getContactItem().getDisplayName();
        name = (name == null || name.isEmpty()) ? callItem.getContactItem().getPhoneNumber().toString() : name;
        // P2P calls get their own ongoing id; recording it below lets cancelOngoingNotification
        // hide the right one.
        int notificationId = callItem.isP2PCall() ?
                P2P_ONGOING_CALL_NOTIFICATION_ID : VOIP_CALL_NOTIFICATION_ID;

        NotificationUtil.getInstance().showChronometerNotification(
                notificationId,
                name,
                context.getString(R.string.ongoing_call),
                createActivityPendingIntent(VoipCallActivity.class),
                new NotificationCompat.Action[]{
                        createHangUpAction(callItem),
                        createMuteAction(callItem, isMuteActive)
                },
                true
        );

        ongoingNotificationId = notificationId;
    }

    /**
     * isCallAdded chooses between NotificationUtil's ongoing and call forms; both carry the same
     * ignore and answer actions and a tap intent that reopens the incoming-call screen.
     */
    private synchronized void showIncomingCallNotification(
            final CallItem callItem, boolean isCallAdded) {

        ContactItem contactItem = callItem.getContactItem();

        Intent contactIntent = new Intent(context, P2PCallInitiatorActivity.class);
        contactIntent.putExtra("contact_item", contactItem);
        contactIntent.putExtra("notification_id", P2P_INCOMING_CALL_NOTIFICATION_ID);

        // Request code 0 with FLAG_UPDATE_CURRENT: a later incoming call refreshes extra_call in
        // the existing PendingIntent instead of creating a new one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                createIncomingCallIntent(callItem), PendingIntent.FLAG_UPDATE_CURRENT);

        String name = contactItem.getDisplayName();
        name = (name == null || name.isEmpty()) ? contactItem.getPhoneNumber().toString() : name;

        NotificationUtil notifUtil = NotificationUtil.getInstance();
        // Alerts according to the ringer mode before posting, in both forms.
        notifUtil.alertByRingerMode();

        if (!isCallAdded) {
            notifUtil.showOngoingNotification(
                    P2P_INCOMING_CALL_NOTIFICATION_ID,
                    name,
                    context.getString(R.string.incoming_call),
                    pIntent,
                    new NotificationCompat.Action[]{
                            createIgnoreAction(callItem),
                            createAnswerAction(callItem)
                    });
        } else {
            notifUtil.showCallNotification(
               P2P_INCOMING_CALL_NOTIFICATION_ID,
               name,
               context.getString(R.string.incoming_call),
               pIntent,
               new NotificationCompat.Action[]{
                       createIgnoreAction(callItem),
                       createAnswerAction(callItem)
               });
        }

        ongoingNotificationId = P2P_INCOMING_CALL_NOTIFICATION_ID;
    }

    private synchronized void showMissedCallNotification(final Contact contact) {
        String name = contact.getName();

        // A null or empty contact name falls back to the saved number's string.
        name = (name == null || name.isEmpty()) ? contact.getSavedNumber().toString() : name;

        NotificationUtil.getInstance().showActionNotification(
                P2P_MISSED_CALL_NOTIFICATION_ID,
                name,
                context.getString(R.string.missed_call),
                createActivityPendingIntent(MainActivity.class),
                new NotificationCompat.Action[]{
                        createCallBackAction(P2P_MISSED_CALL_NOTIFICATION_ID, contact)
                });

        ongoingNotificationId = P2P_MISSED_CALL_NOTIFICATION_ID;
    }

    private NotificationCompat.Action createCallBackAction(int notificationId, Contact contact) {

        // create action intent
        Intent resultIntent = new Intent(context, CallInitiatorActivity.class);

        // The started CallInitiatorActivity receives the contact wrapped in a Call, the source tag
        // and the missed-call notification id.
        Call call = new Call.CallBuilder().addContact(contact).build();

        resultIntent.putExtra("call_item", call);
        resultIntent.putExtra("source", "missed_call_notification");
        resultIntent.putExtra("notification_id",
                notificationId);
        // Uses request code 0 like the incoming-call tap intent; the two stay separate
        // PendingIntents because they target different activities.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action = new NotificationCompat.Action
                (R.drawable.call_icon, context.getString(R.string.call_back_notification), resultPendingIntent);

        return action;
    }

    private Intent createIncomingCallIntent(final CallItem callItem) {
        Intent activityIntent = new Intent(context, IncomingCallActivity.class);
        activityIntent.putExtra("extra_call", callItem);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return activityIntent;
    }

    /**
     * Shared by the ongoing and missed-call notifications; their different target classes keep the
     * PendingIntents apart despite the one request code. SINGLE_TOP with ACTION_MAIN reuses the
     * activity when it is already on top, and flags 0 returns any matching existing PendingIntent
     * unchanged.
     */
    private PendingIntent createActivityPendingIntent(Class activity) {
        Intent activityIntent = new Intent(context, activity);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.setAction(Intent.ACTION_MAIN);
        PendingIntent pAppIntent = PendingIntent.getActivity(context, APP_REQUEST_CODE, activityIntent, 0);
        return pAppIntent;
    }

    private NotificationCompat.Action createIgnoreAction(final CallItem callItem) {

        // Ignore uses its own request code, so it does not replace the hang-up action's
        // call_item.
        final Intent intentHangUp = new Intent(context, ActiveCallNotificationReceiverService.class);
        intentHangUp.putExtra("hang_up_call", true);
        intentHangUp.putExtra("call_item", callItem);
        final PendingIntent pHangupIntent = PendingIntent.getService(context, IGNORE_REQUEST_CODE, intentHangUp, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Action actionHangup = new NotificationCompat.Action(R.drawable.icon_ignorecall, context.getString(R.string.ignore), pHangupIntent);
        return actionHangup;
    }

    /**
     * Targets the same receiver service as ignore and hang-up and is kept apart from them by
     * ANSWER_REQUEST_CODE; the answer_call extra marks the request.
     */
    private NotificationCompat.Action createAnswerAction(final CallItem callItem) {
        final Intent intentMute = new Intent(context, ActiveCallNotificationReceiverService.class);
        intentMute.putExtra("answer_call", true);
        intentMute.putExtra("call_item", callItem);
        final PendingIntent pMuteIntent = PendingIntent.getService(context, ANSWER_REQUEST_CODE, intentMute, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Action actionMute = new NotificationCompat.Action(R.drawable.icon_answercall, context.getString(R.string.answer), pMuteIntent);
        return actionMute;
    }

    /**
     * Built like the ignore action; only the request code, icon and label differ.
     */
    private NotificationCompat.Action createHangUpAction(final CallItem callItem) {

        final Intent intentHangUp = new Intent(context, ActiveCallNotificationReceiverService.class);
        intentHangUp.putExtra("hang_up_call", true);
        intentHangUp.putExtra("call_item", callItem);
        final PendingIntent pHangupIntent = PendingIntent.getService(context, HANGUP_REQUEST_CODE, intentHangUp, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Action actionHangup = new NotificationCompat.Action(R.drawable.call_drop_icon, context.getString(R.string.notif_hang_up), pHangupIntent);
        return actionHangup;
    }

    /**
     * isMuteActive is passed as mute_active_call and also picks the look: true gives the mike icon
     * with the mute label, false the open-mike icon with unmute. MUTE_REQUEST_CODE with
     * FLAG_UPDATE_CURRENT means each rebuild replaces the extras of the single mute PendingIntent.
     */
    private NotificationCompat.Action createMuteAction(final CallItem callItem, boolean isMuteActive) {
        int iconResId;
        final int titleResId;

        final Intent intentMute = new Intent(context, ActiveCallNotificationReceiverService.class);
        intentMute.putExtra("mute_active_call", isMuteActive);
        intentMute.putExtra("call_item", callItem);
        final PendingIntent pMuteIntent = PendingIntent.getService(context, MUTE_REQUEST_CODE, intentMute, PendingIntent.FLAG_UPDATE_CURRENT);

        if (isMuteActive) {
            iconResId = R.drawable.notification_screen_mike_icon;
            titleResId = R.string.notif_mute;
        } else {
            iconResId = R.drawable.notification_screen_mike_icon_open;
            titleResId = R.string.notif_unmute;
        }
        final NotificationCompat.Action actionMute = new NotificationCompat.Action(iconResId, context.getString(titleResId), pMuteIntent);
        return actionMute;
    }

}
