/*
 * Drives the push path end to end with the local server. The GCM token obtained for the app must
 * reach the server under the user's guid. Then a RECEIVE broadcast carrying a message packet must
 * be handed to GCMIntentService, which the test runs by hand. That service must post a
 * notification whose tap opens NotificationActivity with the message text.
 */
package co.prisalor.app.push;

import static co.prisalor.app.SignedInApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import co.prisalor.app.SignedInApp;
import co.prisalor.app.ui.activities.NotificationActivity;
import co.prisalor.config.AppConfig;
import co.prisalor.push.MessageHandler;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

/** The push channel: the device's GCM token goes to Raven, and a packet pushed through GCM reaches the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void theTokenIsRegisteredAndAPushedMessageBecomesANotificationThatOpensItsText() throws Exception {
        SignedInApp user = new SignedInApp("1", "415565");
        // The sender id comes from app config; the server is expected to end up holding exactly
        // the token returned here.
        String token = GoogleCloudMessaging.getInstance(user.app).register(AppConfig.getProperty("gcm.sender.id"));
        assertEquals(token, waitFor(() -> LocalServer.pushToken(user.profile.getGuid())));

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("co.prisalor")
                .putExtra("packet", "<message to=\"" + user.profile.getAddress() + "\" from=\"news@apphost.example\" sid=\"s1\">"
                        + "<body>Free calls this weekend</body></message>");
        // The broadcast only leads to a service start, so the test waits for that intent and then
        // runs the service itself with start id 1.
        user.app.sendBroadcast(push);
        Intent handed = waitFor(() -> {
            Intent started = shadowOf(user.app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(GCMIntentService.class.getName()) ? started : null;
        });
        Robolectric.buildService(GCMIntentService.class, handed).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) user.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Picks the notification by its text, waiting until one with that text is posted.
        Notification shown = waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Free calls this weekend".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
                .findFirst().orElse(null));
        // The saved intent inside the pending intent shows what a tap would open.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Free calls this weekend", opens.getStringExtra(MessageHandler.NOTIFICATION_TEXT));
    }
}
