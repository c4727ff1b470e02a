// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker), an analytics service: hits
// are accepted and dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void setClientId(String clientId) {
    }

    public void send(Map<String, String> hit) {
    }
}
