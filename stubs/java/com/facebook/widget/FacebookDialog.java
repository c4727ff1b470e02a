// Stand-in for the Facebook SDK 3.x (com.facebook.widget.FacebookDialog): the native share and message
// dialogs, presented by handing the link to the Facebook (or Messenger) app installed on the device.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Presents the dialog as a plain text share to the Facebook or Messenger app rather than through
 * the library's native protocol, so the result carries no reply from that app.
 */
public class FacebookDialog {
    public static final String DID_COMPLETE_KEY = "didComplete";
    public static final String COMPLETION_GESTURE_KEY = "completionGesture";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";
    private static final int REQUEST_CODE = 0xface;

    private final Activity activity;
    private final String appPackage;
    private final Bundle params;

    private FacebookDialog(Activity activity, String appPackage, Bundle params) {
        this.activity = activity;
        this.appPackage = appPackage;
        this.params = params;
    }

    /** The native dialog can be shown only when the Facebook app is installed. */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        // The requested features are ignored: any activity in the Facebook app that takes a text
        // share counts as support, whatever that app's version.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(FACEBOOK_PACKAGE);
        return !context.getPackageManager().queryIntentActivities(share, 0).isEmpty();
    }

    public static boolean getNativeDialogDidComplete(Bundle result) {
        return result.getBoolean(DID_COMPLETE_KEY, false);
    }

    public static String getNativeDialogCompletionGesture(Bundle result) {
        return result.getString(COMPLETION_GESTURE_KEY);
    }

    public PendingCall present() {
        PendingCall call = new PendingCall(REQUEST_CODE);
        // Only the name and the link are sent; caption, description and picture are stored in
        // params but never passed on.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(appPackage)
                .putExtra(Intent.EXTRA_SUBJECT, params.getString("name"))
                .putExtra(Intent.EXTRA_TEXT, params.getString("link"));
        activity.startActivityForResult(share, call.getRequestCode());
        return call;
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final int requestCode;

        public PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    abstract static class Builder<T extends Builder<T>> {
        private final Activity activity;
        private final String appPackage;
        private final Bundle params = new Bundle();

        Builder(Activity activity, String appPackage) {
            this.activity = activity;
            this.appPackage = appPackage;
        }

        public T setName(String name) {
            return put("name", name);
        }

        public T setCaption(String caption) {
            return put("caption", caption);
        }

        public T setDescription(String description) {
            return put("description", description);
        }

        public T setPicture(String picture) {
            return put("picture", picture);
        }

        public T setLink(String link) {
            return put("link", link);
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, appPackage, params);
        }

        @SuppressWarnings("unchecked")
        private T put(String key, String value) {
            params.putString(key, value);
            return (T) this;
        }
    }

    public static class ShareDialogBuilder extends Builder<ShareDialogBuilder> {
        public ShareDialogBuilder(Activity activity) {
            super(activity, FACEBOOK_PACKAGE);
        }
    }

    public static class MessageDialogBuilder extends Builder<MessageDialogBuilder> {
        public MessageDialogBuilder(Activity activity) {
            super(activity, MESSENGER_PACKAGE);
        }
    }
}
