/*
 * A bound service that creates one Authenticator in onCreate and returns that object's binder to
 * each client that binds.
 */
package com.evnotro.android.driver.comms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {
    
    private Authenticator auth;
    
    @Override
    public void onCreate() {
        auth = new Authenticator(this);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return auth.getIBinder();
    }
}
