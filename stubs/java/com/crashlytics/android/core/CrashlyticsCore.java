// Stand-in for Crashlytics (com.crashlytics.android.core.CrashlyticsCore), a crash service: calls are
// accepted and dropped.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public void setUserIdentifier(String identifier) {
    }
}
