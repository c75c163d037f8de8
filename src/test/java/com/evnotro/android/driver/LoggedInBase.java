package com.evnotro.android.driver;

import android.accounts.Account;

import com.evnotro.dispatchstub.DispatchStub;

import org.junit.After;
import org.junit.Before;

/** What the order tests start from: the stand-in on fresh data, the manifest's grants, driver1 logged in. */
public abstract class LoggedInBase {
    protected DispatchStub server;
    protected Account account;

    @Before
    public void startServerAndLogIn() throws Exception {
        server = TestSupport.startServer();
        TestSupport.grantAll();
        account = TestSupport.loggedIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
