package co.prisalor.apputils.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import co.prisalor.config.AppConfig;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.utils.ICallback;

import com.facebook.stetho.okhttp.StethoInterceptor;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks a remote endpoint for app updates and keeps the result, plus dialog and install
 * timestamps, in the key-value store so it survives restarts.
 */
public class UpdateService {

    private static final String LOG_TAG = UpdateService.class.getSimpleName();

    /**
     * Config key of the URL to query for updates
     */
    private static final String UPDATE_CHECK_URL_KEY = "update.check.url";
    private static final String INSTALLED_VERSION = "installedVersion";
    private static final String LAST_VERSION = "lastVersion";

    /**
     * Set to {@link Boolean#TRUE} if there is an update that is to be applied.
     * This Boolean is reset whenever the installed version changes.
     */
    private static final String TO_BE_UPDATED = "toBeUpdated";
    private static final String CRITICAL_UPDATE_AVAILABLE = "critical";

    /**
     * Timestamp of when the update dialog was last shown.
     */
    private static final String LAST_DIALOG_SHOWN_TIMESTAMP = "hasShownDialogAlready";

    /**
     * Timestamp of when we first started checking for updates.
     */
    private static final String APP_INSTALL_TIME = "firstUpdateScheduleTime";

    /**
     * Timestamp of the last successful update check.
     */
    private static final String LAST_SUCCESSFUL_UPDATE_CHECK_TIME = "lastSuccessfulUpdateCheckTime";
    /**
     * Both the install-time record and the last successful check must be older than this many days
     * before a check counts as overdue.
     */
    private static final int NUMBER_OF_DAYS_BEFORE_MANDATORY_UPDATE_CHECK = 7;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms.
     */
    private static final long TWENTY_FOUR_HOURS_IN_MILLIS = 24 * 3600 * 1000;
    /**
     * Computed in int arithmetic before widening to long: 7 * 24 * 60 * 60 * 1000 = 604,800,000,
     * below Integer.MAX_VALUE (2,147,483,647). A day count above 24 would overflow before the
     * widening.
     */
    private static final long ONE_WEEK_IN_MILLISECONDS = NUMBER_OF_DAYS_BEFORE_MANDATORY_UPDATE_CHECK * 24 * 60 * 60 * 1000;

    private final KeyValueStore store;
    private final OkHttpClient httpClient;
    private final boolean isUpgradingUser;

    public UpdateService(Context context, KeyValueStore store) {
        httpClient = new OkHttpClient();
        httpClient.networkInterceptors().add(new StethoInterceptor());

        this.store = store;
        // Must run before anything reads APP_INSTALL_TIME. The contains check keeps only the first
        // launch's time.
        recordFirstUpdateScheduleTime();

        //check if the version has changed and reset the state variables
        resetStateOnVersionChange();
        //checkForUpdates without any callback each time on start of the app
        checkForUpdates(null);

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        if (packageInfo != null) {
            // Equal install and update times mean the package has not been updated since it was
            // first installed.
            isUpgradingUser = packageInfo.firstInstallTime != packageInfo.lastUpdateTime;
        } else {
            // If the package lookup fails, the user is treated as a fresh install.
            isUpgradingUser = false;
        }
    }

    /**
     * @param callback Called when check for updates has completed. At this point it is possible to
     *                 get the values of whether an update exists or not.
     */
    public void checkForUpdates(final ICallback<Void, Void> callback) {
        WiccaLogger.debug(LOG_TAG, "Checking for updates");
        String version = AppConfig.getAppVersionName();

        // "1.2.3-beta" gives "1.2.3". A name without a dash is used whole.
        String[] baseVersion = version.split("-");

        // The configured prefix is joined directly to the base version, so the prefix must end
        // with whatever separator the endpoint expects.
        final String url = AppConfig.getProperty(UPDATE_CHECK_URL_KEY) + baseVersion[0];

        Request request = new Request.Builder().url(url).build();

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (callback != null) {
                    callback.onError(null);
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx reply leaves the stored flags and the last-check time unchanged.
                if (!response.isSuccessful()) {
                    if (callback != null) {
                        callback.onError(null);
                    }
                    return;
                }
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Both keys are required. A missing one throws JSONException before anything
                    // is stored, and the check fails.
                    boolean isUpdateAvailable = jsonObject.getBoolean(TO_BE_UPDATED);
                    boolean isCriticalUpdateAvailable = jsonObject.getBoolean(CRITICAL_UPDATE_AVAILABLE);

                    WiccaLogger.debug(LOG_TAG, "Update Available : " + isUpdateAvailable);
                    WiccaLogger.debug(LOG_TAG, "Critical Update Available: " + isCriticalUpdateAvailable);

                    store.putBoolean(TO_BE_UPDATED, isUpdateAvailable);
                    store.putBoolean(CRITICAL_UPDATE_AVAILABLE, isCriticalUpdateAvailable);
                    // Written only after both flags parse. This is what isMandatoryUpdateCheckDue
                    // compares against.
                    store.putLong(LAST_SUCCESSFUL_UPDATE_CHECK_TIME, System.currentTimeMillis());
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } catch (JSONException e) {
                    WiccaLogger.error(LOG_TAG, e);
                    if (callback != null) {
                        callback.onError(null);
                    }
                }
            }
        });
    }

    public boolean isCriticalUpdate() {
        return store.getBoolean(CRITICAL_UPDATE_AVAILABLE);
    }

    /**
     * Check if there is an update that is to be applied
     *
     * @return true if an app update is to be applied
     */
    public boolean isUpdateToBeApplied() {
        return store.getBoolean(TO_BE_UPDATED);
    }

    /**
     * True only when both the first-schedule time and the last successful check are more than a
     * week old.
     */
    public boolean isMandatoryUpdateCheckDue() {
        long oneWeekAgo = System.currentTimeMillis() - ONE_WEEK_IN_MILLISECONDS;
        long lastSuccessfulUpdateCheckTime = store.getLong(LAST_SUCCESSFUL_UPDATE_CHECK_TIME);
        boolean firstUpdateRequestedOverOneWeekAgo = store.getLong(APP_INSTALL_TIME) < oneWeekAgo;
        boolean lastUpdateCheckedOverOneWeekAgo = lastSuccessfulUpdateCheckTime < oneWeekAgo;
        return firstUpdateRequestedOverOneWeekAgo && lastUpdateCheckedOverOneWeekAgo;
    }

    public boolean hasShownDialogRecently() {
        // Without this check, a never-shown dialog could not be told apart from a stored time.
        if (store.contains(LAST_DIALOG_SHOWN_TIMESTAMP)) {
            long lastShownDialogTime = store.getLong(LAST_DIALOG_SHOWN_TIMESTAMP);
            return System.currentTimeMillis() - lastShownDialogTime < TWENTY_FOUR_HOURS_IN_MILLIS;
        }
        WiccaLogger.debug(LOG_TAG, "Has never shown the dialog.");
        return false;
    }

    public void setDialogShownTime(long timeOfDialogDisplay) {
        store.putLong(LAST_DIALOG_SHOWN_TIMESTAMP, timeOfDialogDisplay);
    }

    public boolean isUpgradingUser() {
        return isUpgradingUser;
    }

    /**
     * If the app version has changed, clears the update flags and records the previously
     * installed version as lastVersion and the current version as installedVersion.
     */
    private void resetStateOnVersionChange() {
        if (hasVersionChanged()) {
            //reset since we just upgraded the app to the new version
            store.putBoolean(TO_BE_UPDATED, false);
            store.putBoolean(CRITICAL_UPDATE_AVAILABLE, false);

            // The old installed version has to be copied out before it is overwritten below.
            store.putString(LAST_VERSION, store.getString(INSTALLED_VERSION));
            store.putString(INSTALLED_VERSION, AppConfig.getAppVersionName());
        }
    }

    private boolean hasVersionChanged() {
        String installedVersionRemembered = store.getString(INSTALLED_VERSION);
        // Any mismatch with the remembered name counts as a change, including a downgrade.
        return !AppConfig.getAppVersionName().equals(installedVersionRemembered);
    }

    private void recordFirstUpdateScheduleTime() {
        if (!store.contains(APP_INSTALL_TIME)) {
            long timeNow = System.currentTimeMillis();
            store.putLong(APP_INSTALL_TIME, timeNow);
        }
    }

}
