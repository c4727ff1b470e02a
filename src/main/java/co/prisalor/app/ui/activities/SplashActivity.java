/*
 * Shows a splash layout, then forwards to a next screen once the application reports ready, either
 * at once or through a ready callback. The target is the "next_activity_intent" extra when it
 * resolves to an activity of this package, otherwise MainActivity, and the splash then finishes. A
 * duplicate launcher start ends before any layout is set.
 */
package co.prisalor.app.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import co.prisalor.R;
import co.prisalor.app.WiccaApplication;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.AppReadyCallback;

public class SplashActivity extends Activity {
    private static final String LOG_TAG = SplashActivity.class.getSimpleName();
    private final Class<? extends Activity> DEFAULT_ACTIVITY = MainActivity.class;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WiccaLogger.debug(LOG_TAG, "onCreate: " + LOG_TAG);

        if(!this.isTaskRoot()) {
            // A launcher start while another task root exists would leave an extra instance,
            // so this one is finished.
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                WiccaLogger.warn(LOG_TAG, getClass().getSimpleName()
                        + " is not the root. Finishing.");

                finish();
                return;
            }
        }

        setContentView(R.layout.splashscreen);

        WiccaApplication app = WiccaApplication.getInstance();

        // If the app is not ready yet, nothing starts now, and the registered callback later runs
        // the same launch path.
        if (app.isAppReady()){
            launchNextActivity();
        } else {
            waitForAppReady();
        }

    }

    private void waitForAppReady(){
        WiccaApplication app = WiccaApplication.getInstance();
        app.addAppReadyCallback(new AppReadyCallback() {
            @Override
            public void onAppReady() {
                launchNextActivity();
            }
        });
    }

    private void launchNextActivity() {
        final Intent intent = getIntent();
        Intent destinationIntent = intent.getParcelableExtra("next_activity_intent");

        // If no activity of this app is specified, launch the default one
        if(destinationIntent == null || !isOwnActivity(destinationIntent)){
            destinationIntent = new Intent(this, DEFAULT_ACTIVITY);
        } else {
            // The forwarded intent loses all four URI-grant flags, so starting it from here passes
            // on none of the URI permissions that the incoming extra requested.
            destinationIntent.setFlags(destinationIntent.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        }

        final Intent nextActivityIntent = destinationIntent;

        // runOnUiThread keeps the start and the finish on the UI thread whichever thread called
        // this method, including the ready callback.
        runOnUiThread(() -> startNextActivity(nextActivityIntent));
    }

    private boolean isOwnActivity(final Intent destination) {
        // A null result means no activity matches, which also falls back to the default. For
        // example, an extra that resolves to another package's activity yields false.
        final ComponentName component = destination.resolveActivity(getPackageManager());
        return component != null && getPackageName().equals(component.getPackageName());
    }

    final void startNextActivity(final Intent nextActivityIntent) {
        startActivity(nextActivityIntent);
        // Finishing drops the splash from the back stack, so pressing back on the next screen does
        // not return here.
        finish();
    }
}
