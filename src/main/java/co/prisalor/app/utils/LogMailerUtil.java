/*
 * Opens a chooser for sending a support message by email. The text body holds the user's message
 * after a hint string, followed by the app version name. createChooser limits the targets to apps
 * that handle a mailto link, giving each a copy of the send intent pinned to its package. When no
 * such app is found it falls back to a plain chooser over the send intent. getSupportEmailAddress
 * picks one of two recipient addresses from a region flag.
 */
package co.prisalor.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import co.prisalor.R;
import co.prisalor.config.AppConfig;

import java.util.List;
import java.util.Stack;

public class LogMailerUtil {
    private static final String SUPPORT_EMAIL_ADDRESS = "android-support@support.example";
    private static final String SUPPORT_EMAIL_ADDRESS_INDIA = "android-india@support.example";
    public static final String WICCA_LOG_FOLDER_NAME = "/logs/";
    public static final String WICCA_LOG_ZIP_FILE_NAME = "/Logs.zip";
    private static final String LOG_TAG = LogMailerUtil.class.getSimpleName();

    public static void sendSupportEmail(Context context, String email, String message){

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody(context, message));
        intent.setType("text/plain");
        context.startActivity(createChooser(context, intent, context.getString(R.string.choose_email_application)));
    }

    public static String getSupportEmailAddress(boolean isIndianUser) {
        return isIndianUser ? SUPPORT_EMAIL_ADDRESS_INDIA : SUPPORT_EMAIL_ADDRESS;
    }

    private static Intent createChooser(Context context, Intent sourceIntent, CharSequence chooserTitle) {
        Stack<Intent> targetedShares = new Stack<>();

        // gather the apps that handle mailto links
        Uri uri = Uri.fromParts("mailto", "info@domain.com", null);
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);

        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(mailIntent, 0);
        for (ResolveInfo info : activities) {
            // Copying keeps the recipient, text and type of the source intent while pinning each
            // copy to one package.
            Intent intent = new Intent(sourceIntent);
            intent.setPackage(info.activityInfo.packageName);
            targetedShares.add(intent);
        }

        Intent chooserIntent;
        if (!targetedShares.isEmpty()) {
            // The first intent becomes the chooser's main target and the rest go in
            // EXTRA_INITIAL_INTENTS, so each mail app is listed once. remove(0) is Vector's
            // remove-by-index on the bottom of the stack, so the query order is kept.
            chooserIntent = Intent.createChooser(targetedShares.remove(0), chooserTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShares.toArray(new Parcelable[targetedShares.size()]));
        } else {
            chooserIntent = Intent.createChooser(sourceIntent, chooserTitle);
        }
        return chooserIntent;
    }

    private static String buildFeedbackBody(Context context, String feedback) {

        // A message "crash on call" with version name V ends the body with "Diagnostics: crash on
        // call : V".
        String diagnostics = "Diagnostics: " + feedback + " : " + AppConfig.getAppVersionName();
        String body = "\n\n\n\n\n ------------------------------- \n\n" +
                context.getString(R.string.feedback_hint) +
                "\n";

        body += diagnostics;
        return body;
    }

}
