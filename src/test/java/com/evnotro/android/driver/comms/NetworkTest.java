/*
 * Tests two comms paths: OrderSync.importChanges reading a downloaded JSON file into the orders
 * provider, and NetworkUtil.call getting a new session after the old one is refused. setUp starts
 * the DispatchStub server through TestSupport, which also sets the dispatch.host property the
 * first time, and grants the permissions. syncContext builds the DtrSyncContext that both tests
 * hand to the code: the default logged-in account, a full sync, and the system that UserData holds
 * for that account. The import test writes the JSON straight into the inbound changes file, so no
 * network is used, and then checks the returned checkpoint, the new-row counters and the provider
 * rows.
 */
package com.evnotro.android.driver.comms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.SyncResult;
import android.database.Cursor;

import com.evnotro.android.driver.TestSupport;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.OrderSync;
import com.evnotro.android.driver.model.UserData;
import com.evnotro.dispatchstub.DispatchStub;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The download reader, and a call whose session has expired. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private DispatchStub server;

    @Before
    public void setUp() throws Exception {
        // Also fixes the host NetworkUtil reads once, should this be the first test of the run.
        server = TestSupport.startServer();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call adds the default account and makes it the current user, then loads its system into
     * ctx.sys, which both the import and the network call read.
     */
    private SyncAdapter.DtrSyncContext syncContext() {
        Account account = TestSupport.loggedIn();
        SyncAdapter.DtrSyncContext ctx = new SyncAdapter.DtrSyncContext(TestSupport.app(), account, true, new SyncResult());
        ctx.sys = UserData.getSystem(TestSupport.app(), account, false);
        return ctx;
    }

    @Test
    public void downloadWithAnOrderAndAStopIsReadIntoTheProvider() throws Exception {
        SyncAdapter.DtrSyncContext ctx = syncContext();
        // The import reads this bo_type from the context's system, so it is set before
        // InboundChanges is built.
        ctx.sys.bo_type = "COPS";
        ContentProviderClient cpc = TestSupport.resolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
        // The import works on the provider object itself, taken from the client; the client is
        // released once the import returns.
        ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
        OrderSync.InboundChanges inbound = new OrderSync.InboundChanges(TestSupport.app(), ctx.sys);
        // One order, one stop with one item line, an unknown top-level key that the import has to
        // pass over, and a checkpoint of "42".
        String json = "{\"orders\":[{\"record_id\":\"5001\",\"opor_comp\":\"1\",\"opor_cust\":\"C1\","
                + "\"DELStopCritical\":\"2030-02-01 12:00\",\"PUPStopCritical\":\"2030-02-01 10:00\","
                + "\"action_p\":\"Y\",\"action_d\":\"Y\",\"opor_wght\":12.50,\"opor_cust.\":{\"note\":null},"
                + "\"opline.\":[{\"opli_item\":\"BOX7\",\"opli_npcs\":1}]}],"
                + "\"stops\":[{\"record_id\":\"6001\",\"disi_cono\":\"1\",\"disi_cust5\":\"C2\",\"disi_cust5.\":{},"
                + "\"DIStopCritical\":\"2030-02-01 11:00\",\"action_d\":\"Y\","
                + "\"diline.\":[{\"record_id\":\"6001-1\",\"dili_item\":\"PKG9\",\"dili_npcs\":\"1\"}]}],"
                + "\"unknown\":{\"a\":[1,2]},\"checkpoint\":\"42\"}";
        Files.write(inbound.changes.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // The return value is the download's checkpoint string.
        String checkpoint = OrderSync.importChanges(TestSupport.app(), ctx, cp, inbound);
        cpc.release();

        assertEquals("42", checkpoint);
        // Each counter counts the new rows of its kind: one order and one stop here.
        assertEquals(1, ctx.newOd);
        assertEquals(1, ctx.newDi);
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI,
                new String[] {"order_id", "order_type", "critical_time", "item_search_data", "data", "di_delivery", "customer"},
                "system_id=? AND valid='Y'", new String[] {String.valueOf(ctx.sys.id)}, "order_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("5001", c.getString(0));
        assertEquals(0, c.getInt(1));
        assertEquals("2030-02-01 10:00", c.getString(2));
        // Item codes are stored with tabs around them, and the stop's item line gives "\tPKG9\t"
        // in the same way.
        assertEquals("\tBOX7\t", c.getString(3));
        // The data column keeps the order's JSON, with the weight written as it came, "12.50".
        assertTrue(c.getString(4), c.getString(4).contains("\"opor_wght\":12.50"));
        // The customer column joins opor_comp and opor_cust with a colon.
        assertEquals("1:C1", c.getString(6));
        c.moveToNext();
        assertEquals("6001", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertEquals("\tPKG9\t", c.getString(3));
        assertEquals("Y", c.getString(5));
        c.close();
    }

    @Test
    public void expiredSessionGetsANewTokenAndTheRequestIsSentAgain() throws Exception {
        SyncAdapter.DtrSyncContext ctx = syncContext();
        // authToken logs in through the app's authenticator and stores the token it gets, which
        // the test then expects in the context at the end.
        String fresh = TestSupport.authToken(ctx.me).getString(AccountManager.KEY_AUTHTOKEN);
        // The stand-in answers 401 E.AuthFail to a session it does not know.
        ctx.authtoken = "stale";

        // The request goes out with the stale token; the call has to see the refusal, get a token
        // and send the request again.
        NetworkUtil.DtrwebResp resp = NetworkUtil.call(TestSupport.app(), ctx.sys, ctx, new HttpGet(server.url() + "/driver/get_bo"), false, null);

        // A null message, a body with the configuration's checksum and the context's token now
        // equal to the fresh one show that the second attempt went through.
        assertNull(resp.message);
        assertEquals("cfg-1", resp.body.getString("checksum"));
        assertEquals(fresh, ctx.authtoken);
    }
}
