/*
 * Process-wide helper for posting and cancelling notifications and for ringing or vibrating on an
 * alert. init must run before getInstance returns a usable object. Each show method rebuilds the
 * shared builder with the icon, title and color given to init, adds its own content and posts the
 * notification under an id. alertByRingerMode starts a looping ringtone and a repeating vibration
 * according to the ringer mode; both keep going until stopAlerts.
 */
package co.prisalor.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import co.prisalor.logging.WiccaLogger;

public class NotificationUtil {
    /**
     * Null until init runs; a second init replaces it.
     */
    private static NotificationUtil instance;
    private static final String LOG_TAG = NotificationUtil.class.getSimpleName();

    private final Context                       context;
    private final NotificationManager           notificationManager;
    /**
     * Set only by playRingtone and cleared by stopAlerts. It holds the looping player so it can
     * later be stopped.
     */
    private       MediaPlayer                   mediaPlayer;
    /**
     * Kept so stopAlerts can cancel the repeating vibration pattern.
     */
    private       Vibrator                      vibrator;
    /**
     * A shared, mutable builder. Each show method calls resetBuilder first so that actions,
     * ongoing flags or styles from an earlier notification don't carry over.
     */
    private       NotificationCompat.Builder    notificationBuilder;
    private final int                           icon;
    private final String                        title;
    private final int                           color;

    public static void init(Context context, int icon, String title, int notificationColor) {
        instance = new NotificationUtil(context, icon, title, notificationColor);
    }

    public static NotificationUtil getInstance() { return instance; }

    private NotificationUtil(Context context, int icon, String title, int color) {
        this.context = context;
        this.icon = icon;
        this.title = title;
        this.color = color;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        resetBuilder();
    }

    private void resetBuilder() {
        // Base look for every notification; the show methods may override the title.
        notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setColor(color);
    }

    public void showTextNotification(String message, PendingIntent intent) {
        WiccaLogger.debug(LOG_TAG, "Showing notification : " + message);
        resetBuilder();
        notificationBuilder.setContentText(message)
                .setContentIntent(intent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true);
        // The message's hash is used as the id. Posting the same message again replaces the
        // earlier one, different messages stack, and messages whose hashes match also replace each
        // other. The title is the one given to init.
        notificationManager.notify(message.hashCode(), notificationBuilder.build());
    }

    public void showActionNotification(int notificationId,
                                       String title,
                                       String message,
                                       PendingIntent intent,
                                       NotificationCompat.Action[] actions) {
        WiccaLogger.debug(LOG_TAG, "Showing notification : {title: {}, content: {}}", title, message);

        resetBuilder();
        notificationBuilder.setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);
        // actions must be non-null; an empty array adds no buttons.
        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void showOngoingNotification(int notificationId,
                                        String title,
                                        String message,
                                        PendingIntent intent,
                                        NotificationCompat.Action[] actions) {
        WiccaLogger.debug(LOG_TAG, "Showing persistent notification : {title: {}, content: {}}", title, message);

        resetBuilder();
        notificationBuilder.setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true);
        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void showChronometerNotification(int notificationId,
                                        String title,
                                        String message,
                                        PendingIntent intent,
                                        NotificationCompat.Action[] actions,
                                        boolean chronometerEnabled) {
        WiccaLogger.debug(LOG_TAG, "Showing persistent notification : {title: {}, content: {}}", title, message);

        resetBuilder();
        notificationBuilder.setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setUsesChronometer(chronometerEnabled);
        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void showCallNotification(int notificationId,
                                      String title,
                                      String message,
                                      PendingIntent intent,
                                      NotificationCompat.Action[] actions) {
        resetBuilder();
        // An ongoing, high-priority notification in the call category that stays until
        // hideNotification. Unlike the other show methods, it writes no log line.
        notificationBuilder.setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent)
                .setCategory(Notification.CATEGORY_CALL)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setVibrate(new long[0]);
        for (NotificationCompat.Action action : actions) {
            notificationBuilder.addAction(action);
        }
        Notification notification = notificationBuilder.build();
        notificationManager.notify(notificationId, notification);
    }

    public void hideNotification(int notificationId) {
        WiccaLogger.debug(LOG_TAG, "Hiding notification: " + notificationId);
        // Cancels only the notification; a ringtone or vibration started by alertByRingerMode goes
        // on until stopAlerts.
        notificationManager.cancel(notificationId);
    }

    public void alertByRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent mode gives no alert, vibrate mode only vibrates, and normal mode vibrates and
        // rings. Any other value matches no case and gives no alert.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                WiccaLogger.debug(LOG_TAG, "The device is in silent mode");
                break;

            case AudioManager.RINGER_MODE_VIBRATE:
                WiccaLogger.debug(LOG_TAG, "The device is in vibrate mode");
                vibrate();

                break;

            case AudioManager.RINGER_MODE_NORMAL:
                WiccaLogger.debug(LOG_TAG, "The device is in play ringtone mode");
                vibrate();
                playRingtone();
                break;
        }
    }

    /**
     * Synchronized with playRingtone so a stop cannot interleave with a player being swapped. It
     * can be called before any alert or more than once, since a null player is skipped.
     */
    public synchronized void stopAlerts() {
        // A player that is still playing is stopped, then released.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Cleared so a later stop or play does not touch the released player.
            mediaPlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Each call makes a new player; any earlier player is released first.
     */
    private synchronized void playRingtone() {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);

        if (mediaPlayer != null) {
            // The previous player is released before it is replaced, so an earlier looping
            // ringtone does not keep playing alongside the new one.
            mediaPlayer.release();
        }
        // With no default ringtone set, or when MediaPlayer.create cannot play the URI, there is no
        // player and no ringtone plays.
        mediaPlayer = uri == null ? null : MediaPlayer.create(context, uri);
        if (mediaPlayer == null) {
            return;
        }
        // Loops until stopAlerts stops it.
        mediaPlayer.setLooping(true);
        mediaPlayer.start();
    }

    private void vibrate() {
        // The field is overwritten on each call, so stopAlerts cancels the latest vibration.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Wait 0 ms, vibrate 1000 ms, then pause 2000 ms: a three-second cycle.
        long[] pattern = {0, 1000, 2000};

        // Repeat from index 0 until cancelled
        vibrator.vibrate(pattern, 0);
    }
}
