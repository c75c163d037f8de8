package com.evnotro.android.driver;

import android.accounts.Account;
import android.content.SyncResult;
import android.database.Cursor;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.dispatchstub.DispatchStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private DispatchStub server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void syncDownloadsTheServersOrdersIntoTheProvider() throws Exception {
        Account account = TestSupport.loggedIn();
        SyncResult result = TestSupport.sync(account, true);
        assertFalse(String.valueOf(result), result.hasError());
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"order_id"},
                "valid='Y'", null, "order_id");
        assertEquals(3, c.getCount());
        c.close();
    }
}
