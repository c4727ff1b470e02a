/*
 * Maps each invite channel offered in the UI to its Medium, a string resource for its label, a
 * drawable for its icon and, where one applies, the Android package name of the app that handles
 * that channel. SMS and copy-to-clipboard carry a null package name, so callers must not assume
 * one is present.
 */
package co.prisalor.app.ui;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import co.prisalor.R;
import co.prisalor.pontus.Medium;

public enum ShareAppInfo {

    SMS(Medium.SMS, R.string.invite_via_sms_label, R.drawable.icon_sms, null),
    FB_MESSENGER(Medium.FB_MESSENGER, R.string.invite_via_fbmessenger_label, R.drawable.icon_fbmessenger,
        "com.facebook.orca"),
    WHATSAPP(Medium.WHATSAPP, R.string.invite_via_whatsapp_label, R.drawable.icon_whatsapp, "com.whatsapp"),
    SKYPE(Medium.SKYPE, R.string.invite_via_skype_label, R.drawable.icon_skype, "com.skype.raider"),
    COPY_TO_CLIPBOARD(Medium.COPY_LINK_TO_CLIPBOARD, R.string.invite_via_copy_label, R.drawable.icon_copylink, null);

    public final Medium medium;
    public final String appPackageName;

    @StringRes
    public final int label;
    @DrawableRes
    public final int icon;

    /**
     * The parameters come in the order label, icon, package, which differs from the field order;
     * only the parameter names tie each value to its field.
     */
    ShareAppInfo(Medium medium, @StringRes int label, @DrawableRes int icon, String appPackageName) {
        this.medium = medium;
        this.label = label;
        this.icon = icon;
        this.appPackageName = appPackageName;
    }

}
