// Stand-in for the Konotor support-chat SDK (com.demach.konotor.Konotor), a chat service. No push
// message is taken as a Konotor message, so the chat never has unread messages; opening the chat
// screen marks them read.
package com.demach.konotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Konotor {
    private static Konotor instance;

    private int unreadMessageCount;

    private Konotor() {
    }

    public static synchronized Konotor getInstance(Context context) {
        if (instance == null) {
            instance = new Konotor();
        }
        return instance;
    }

    public boolean isKonotorMessage(Intent intent) {
        return false;
    }

    public synchronized void handleGcmOnMessage(Intent intent) {
        unreadMessageCount++;
    }

    public synchronized int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public synchronized void launchFeedbackScreen(Activity activity) {
        unreadMessageCount = 0;
    }

    public void updateGcmRegistrationId(String registrationId) {
    }
}
