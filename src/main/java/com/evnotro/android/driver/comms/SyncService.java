package com.evnotro.android.driver.comms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    
    private static SyncAdapter syncAdapter = null;
    
    @Override
    public void onCreate() {
        // One adapter per process, so every bind returns the same binder.
        synchronized (SyncService.class) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
