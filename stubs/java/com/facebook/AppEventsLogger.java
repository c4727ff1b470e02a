// Stand-in for the Facebook SDK 3.x (com.facebook.AppEventsLogger): app events are accepted and dropped.
package com.facebook;

import android.content.Context;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum) {
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
    }
}
