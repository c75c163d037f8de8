package com.evnotro.android.driver.comms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the sync manager the binder of the app's SyncAdapter.
 */
public class SyncService extends Service {
    
    private SyncAdapter syncAdapter;
    
    @Override
    public void onCreate() {
        // Built once per service instance, so every bind returns the same binder.
        syncAdapter = new SyncAdapter(getApplicationContext(), true);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
