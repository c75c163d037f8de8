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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 4: the download reader and the HTTP path through the AndroidHttpClient replacement. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private DispatchStub server;
    private HttpServer local;
    private final List<String> cookies = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Also fixes the host NetworkUtil reads once, should this be the first test of the run.
        server = TestSupport.startServer();
        TestSupport.grantAll();
    }

    @After
    public void tearDown() {
        server.stop();
        if (local != null) local.stop(0);
    }

    private SyncAdapter.DtrSyncContext syncContext() {
        Account account = TestSupport.loggedIn();
        SyncAdapter.DtrSyncContext ctx = new SyncAdapter.DtrSyncContext(TestSupport.app(), account, true, new SyncResult());
        ctx.sys = UserData.getSystem(TestSupport.app(), account, false);
        return ctx;
    }

    /** A loopback server whose /ping answers gzipped JSON to session "fresh" and E.AuthFail to any other. */
    private String startLocal(final String note) throws Exception {
        local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        local.createContext("/ping", (HttpExchange ex) -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            cookies.add(cookie + "|" + ex.getRequestHeaders().getFirst("Accept-Encoding"));
            boolean ok = "e3_session=fresh".equals(cookie);
            String body = ok ? "{\"success\":true,\"note\":\"" + note + "\"}"
                    : "{\"success\":false,\"messages\":[[\"E.AuthFail\",\"Session expired\"]]}";
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            ex.sendResponseHeaders(ok ? 200 : 401, zipped.size());
            try (OutputStream os = ex.getResponseBody()) {
                os.write(zipped.toByteArray());
            }
        });
        local.start();
        return "http://127.0.0.1:" + local.getAddress().getPort() + "/ping";
    }

    @Test
    public void downloadWithAnOrderAndAStopIsReadIntoTheProvider() throws Exception {
        SyncAdapter.DtrSyncContext ctx = syncContext();
        ctx.sys.bo_type = "COPS";
        ContentProviderClient cpc = TestSupport.resolver().acquireContentProviderClient(ORDERSContentProvider.CONTENT_URI);
        ORDERSContentProvider cp = (ORDERSContentProvider) cpc.getLocalContentProvider();
        OrderSync.InboundChanges inbound = new OrderSync.InboundChanges(TestSupport.app(), ctx.sys);
        String json = "{\"orders\":[{\"record_id\":\"5001\",\"opor_comp\":\"1\",\"opor_cust\":\"C1\","
                + "\"DELStopCritical\":\"2030-02-01 12:00\",\"PUPStopCritical\":\"2030-02-01 10:00\","
                + "\"action_p\":\"Y\",\"action_d\":\"Y\",\"opor_wght\":12.50,\"opor_cust.\":{\"note\":null},"
                + "\"opline.\":[{\"opli_item\":\"BOX7\",\"opli_npcs\":1}]}],"
                + "\"stops\":[{\"record_id\":\"6001\",\"disi_cono\":\"1\",\"disi_cust5\":\"C2\",\"disi_cust5.\":{},"
                + "\"DIStopCritical\":\"2030-02-01 11:00\",\"action_d\":\"Y\","
                + "\"diline.\":[{\"record_id\":\"6001-1\",\"dili_item\":\"PKG9\",\"dili_npcs\":\"1\"}]}],"
                + "\"unknown\":{\"a\":[1,2]},\"checkpoint\":\"42\"}";
        Files.write(inbound.changes.toPath(), json.getBytes(StandardCharsets.UTF_8));

        String checkpoint = OrderSync.importChanges(TestSupport.app(), ctx, cp, inbound);
        cpc.release();

        assertEquals("42", checkpoint);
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
        assertEquals("\tBOX7\t", c.getString(3));
        assertTrue(c.getString(4), c.getString(4).contains("\"opor_wght\":12.50"));
        assertEquals("1:C1", c.getString(6));
        c.moveToNext();
        assertEquals("6001", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertEquals("\tPKG9\t", c.getString(3));
        assertEquals("Y", c.getString(5));
        c.close();
    }

    @Test
    public void gzippedAnswerIsReadBackThroughTheHttpClient() throws Exception {
        StringBuilder note = new StringBuilder();
        for (int i = 0; i < 100; i++) note.append("line ").append(i).append(' ');
        String url = startLocal(note.toString());
        SyncAdapter.DtrSyncContext ctx = syncContext();
        ctx.authtoken = "fresh";

        NetworkUtil.DtrwebResp resp = NetworkUtil.call(TestSupport.app(), ctx.sys, ctx, new HttpGet(url), false, null);

        assertNull(resp.message);
        assertEquals(note.toString(), resp.body.getString("note"));
        assertEquals(Collections.singletonList("e3_session=fresh|gzip"), cookies);
    }

    @Test
    public void expiredSessionGetsANewTokenAndTheRequestIsSentAgain() throws Exception {
        String url = startLocal("again");
        SyncAdapter.DtrSyncContext ctx = syncContext();
        ctx.authtoken = "stale";
        AccountManager.get(TestSupport.app()).setAuthToken(ctx.me, TestSupport.TYPE, "fresh");

        NetworkUtil.DtrwebResp resp = NetworkUtil.call(TestSupport.app(), ctx.sys, ctx, new HttpGet(url), false, null);

        assertEquals("again", resp.body.getString("note"));
        assertEquals("fresh", ctx.authtoken);
        assertEquals(2, cookies.size());
        assertEquals("e3_session=stale|gzip", cookies.get(0));
        assertEquals("e3_session=fresh|gzip", cookies.get(1));
    }
}
