/*
 * Runs a sync adapter whose only job is to react to system sync runs. Each sync notifies observers
 * of AccountContentProvider.CONTENT_URI and then starts the core service through ServiceHelper.
 * The adapter is a static singleton that onCreate builds and onBind hands out, so every bind of
 * this service reaches the same adapter.
 */
package com.dorderio.parent.push;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.dorderio.parent.util.ServiceHelper;

public class AccountLiveService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static AcountSyncAdapter sSyncAdapter = null;


    @Override
    public void onCreate() {
        // The lock and null check ensure that only one adapter is ever built, even if onCreate
        // runs more than once.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new AcountSyncAdapter(
                        getApplicationContext(),
                        true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so the adapter is already set here.
        return sSyncAdapter.getSyncAdapterBinder();
    }

    static class AcountSyncAdapter extends AbstractThreadedSyncAdapter
    {
        public AcountSyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            // With a null observer and syncToNetwork false, this change notification does not
            // itself ask for another network sync.
            getContext().getContentResolver().notifyChange(AccountContentProvider.CONTENT_URI, null, false);
            ServiceHelper.StartCoreService(getContext());
        }
    }

}
