/*
 * Gives the system a contacts sync adapter through the binder returned from onBind. The adapter is
 * created lazily and kept in a static field, so every bind in the process shares one instance.
 * When a sync runs, it only writes a log line and does not touch the account, provider client or
 * SyncResult.
 */
package co.prisalor.app.services;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import co.prisalor.logging.WiccaLogger;

public class ContactsSyncService extends Service {

    /**
     * Static, so the adapter outlives any single service instance and is built only once per
     * process.
     */
    private static ContactsSyncAdapter syncAdapter;

    private ContactsSyncAdapter getSyncAdapter() {
        if (syncAdapter == null) {
            syncAdapter = new ContactsSyncAdapter(getApplicationContext());
        }
        return syncAdapter;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return getSyncAdapter().getSyncAdapterBinder();
    }

    private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        private static final String LOG_TAG = ContactsSyncAdapter.class.getSimpleName();

        public ContactsSyncAdapter(Context context) {
            // The true argument is the autoInitialize flag of AbstractThreadedSyncAdapter.
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient
                contentProviderClient, SyncResult syncResult) {
            WiccaLogger.info(LOG_TAG, "Sync invoked....");
        }
    }
}
