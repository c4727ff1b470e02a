/*
 * Keeps a started service alive. onStartCommand returns START_STICKY, so the system recreates the
 * service if its process is killed. onBind returns null, so clients get no binder, and each
 * lifecycle callback only writes a debug log.
 */
package co.prisalor.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import co.prisalor.logging.WiccaLogger;

public class WiccaService extends Service {
    private static final String LOG_TAG = WiccaService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WiccaLogger.debug(LOG_TAG, "onStartCommand");

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        WiccaLogger.debug(LOG_TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WiccaLogger.debug(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WiccaLogger.debug(LOG_TAG, "onDestroy");
    }
}
