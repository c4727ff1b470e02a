/*
 * Shows an incoming call over the lock screen and lets the user answer or decline it by swiping a
 * slider. On creation it reads the CallItem from the intent, tells CallManager the call is
 * ringing, fills in the caller's name and avatar, and attaches the swipe callbacks. Answering
 * hands the same CallItem to VoipCallActivity, and declining hangs the call up. The screen stays
 * registered on the EventBus from onCreate until onDestroy, so it closes when its call completes
 * elsewhere. Each of the three ways it finishes itself silences alerts first.
 */
package co.prisalor.app.activecall.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import co.prisalor.R;
import co.prisalor.app.activecall.AppCallState;
import co.prisalor.app.activecall.CallItem;
import co.prisalor.app.activecall.CallManager;
import co.prisalor.app.activecall.ContactItem;
import co.prisalor.app.activecall.ui.views.CallSliderView;
import co.prisalor.app.activecall.ui.views.P2PCallSwipe;
import co.prisalor.app.ui.activities.BaseActivity;
import co.prisalor.app.ui.widgets.AvatarImageView;
import co.prisalor.utils.NotificationUtil;
import co.prisalor.utils.bitmap.BitmapCache;

import de.greenrobot.event.EventBus;

public class IncomingCallActivity extends BaseActivity {
    private static final String LOG_TAG = IncomingCallActivity.class.getSimpleName();
    /**
     * Static, so avatars loaded by one instance of this screen stay cached for later incoming
     * calls, keyed by contact id.
     */
    private static final BitmapCache<Long> BITMAP_CACHE = new BitmapCache<>();

    @InjectView(R.id.userName)
    TextView userName;

    @InjectView(R.id.callStatus)
    TextView callStatus;

    @InjectView(R.id.callType)
    TextView callType;

    @InjectView(R.id.userImage)
    AvatarImageView userImage;

    public static final String EXTRA_CALL = "extra_call";

    @InjectView(R.id.callButtonBoundarySlider)
    CallSliderView callButtonBoundary;

    private CallItem callItem;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call_activity);
        // Injection has to follow setContentView, since the views are looked up in the inflated
        // layout.
        ButterKnife.inject(this);
        EventBus.getDefault().register(this);
        callItem = getIntent().getParcelableExtra(EXTRA_CALL);
        // The call arrives in EXTRA_CALL and is reported as ringing by its unique identifier
        // before any view is filled.
        CallManager.getInstance().sendRinging(callItem.getUniqueCallIdentifier());

        showOverLockScreen();

        ContactItem contactItem = callItem.getContactItem();
        // A null or empty display name falls back to the formatted phone number.
        if (!TextUtils.isEmpty(contactItem.getDisplayName())) {
            userName.setText(contactItem.getDisplayName());
        } else {
            userName.setText(contactItem.getPhoneNumber().getFormattedNumber());
        }

        // Without a contact id there is no cache key, so the bundled default avatar is shown.
        if (contactItem.getContactId() != null) {
            userImage.loadAvatarFromCache(contactItem.getContactId(), null, BITMAP_CACHE);
        } else {
            userImage.setImageResource(R.drawable.default_avatar);
        }

        callButtonBoundary.setP2PCallSwipe(new P2PCallSwipe() {
            @Override
            public void onSwipeAnswer() {
                NotificationUtil.getInstance().stopAlerts();
                // Answering only passes the same CallItem on; VoipCallActivity answers it on its
                // first creation when the item is marked incoming, and this screen then finishes.
                Intent intent = new Intent(IncomingCallActivity.this, VoipCallActivity.class);
                intent.putExtra(VoipCallActivity.EXTRA_CALL, callItem);
                startActivity(intent);
                finish();

            }

            @Override
            public void onSwipeDecline() {
                CallManager.getInstance().hangUpCall(callItem.getUniqueCallIdentifier());
                NotificationUtil.getInstance().stopAlerts();
                finish();
            }
        });
    }



    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        final int[] screenLocation = new int[2];
        // The slider's screen position is measured 300 ms after resume on the main looper rather
        // than directly here, with a fresh position array for each resume.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCallSliderBoundary(screenLocation);
            }
        }, 300);

    }

    private void updateCallSliderBoundary(final int[] screenLocation) {
        // getLocationOnScreen writes x into index 0 and y into index 1, and these become the
        // slider's original position.
        callButtonBoundary.getLocationOnScreen(screenLocation);

        int xPos = screenLocation[0];
        int yPos = screenLocation[1];
        callButtonBoundary.captureOriginalPositions(xPos, yPos);
    }


    public void onEvent(CallManager.CallStateChangedEvent callStateChangedEvent) {
        // Only this call's COMPLETED event closes this screen.
        if (callStateChangedEvent.getAppCallState() == AppCallState.COMPLETED
                && callItem.equals(callStateChangedEvent.getCallItem())) {
            NotificationUtil.getInstance().stopAlerts();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Volume keys only silence the alert; the call stays pending.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            NotificationUtil.getInstance().stopAlerts();
        }
        // True is returned for every key without calling super, so the activity's default key-down
        // handling never runs on this screen.
        return true;
    }

    private void showOverLockScreen() {
        // These flags dismiss the keyguard, show the window above the lock screen and switch the
        // display on.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
}
