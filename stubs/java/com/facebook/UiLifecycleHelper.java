// Stand-in for the Facebook SDK 3.x (com.facebook.UiLifecycleHelper): keeps the share dialog call an
// activity presented and hands the activity result of that call to the dialog callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCall";

    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
            pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (pendingCall != null) {
            outState.putInt(PENDING_CALL_KEY, pendingCall.getRequestCode());
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /**
     * A result for the tracked call completes it: RESULT_OK from the sharing app means the user posted,
     * anything else that the user cancelled, unless the app's reply says otherwise.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        FacebookDialog.PendingCall call = pendingCall;
        if (call == null || call.getRequestCode() != requestCode) {
            return;
        }
        pendingCall = null;
        Bundle result = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
        boolean posted = resultCode == Activity.RESULT_OK;
        if (!result.containsKey(FacebookDialog.DID_COMPLETE_KEY)) {
            result.putBoolean(FacebookDialog.DID_COMPLETE_KEY, true);
        }
        if (!result.containsKey(FacebookDialog.COMPLETION_GESTURE_KEY)) {
            result.putString(FacebookDialog.COMPLETION_GESTURE_KEY, posted ? "post" : "cancel");
        }
        if (callback != null) {
            callback.onComplete(call, result);
        }
    }
}
