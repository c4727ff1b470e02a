// Stand-in for Crittercism (com.crittercism.app.Crittercism), a crash service: reports are accepted and
// dropped.
package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

public class Crittercism {
    public static void initialize(Context context, String appId) {
    }

    public static void logHandledException(Throwable exception) {
    }

    public static void setMetadata(JSONObject metadata) {
    }

    public static void setUsername(String username) {
    }
}
