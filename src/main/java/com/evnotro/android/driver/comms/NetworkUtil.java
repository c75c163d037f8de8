/*
 * Handles the driver app's HTTP traffic with the dispatch web server: login by Basic credentials
 * to obtain a session cookie, device registration, fetching field configuration, and pushing and
 * pulling order changes. Sync requests go through call, which adds the session cookie and optional
 * checksum header and retries after re-authenticating or refreshing configuration. call hands each
 * attempt to execute, which maps HTTP status 412 and network failures to exceptions and passes the
 * response to parseResponse (JSON envelope) or saveResponse (stream to file). syncOrders runs
 * setDriver, then getBo, then the upload, then the download, and these steps update the shared
 * SystemData and the token in DtrSyncContext.
 */
package com.evnotro.android.driver.comms;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.evnotro.android.common.DtrError;
import com.evnotro.android.driver.R;
import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.model.OrderSync;
import com.evnotro.android.driver.model.SupportedFields;
import com.evnotro.android.driver.ui.Common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;

import org.acra.util.Installation;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The thing which does almost all of the communication with the Evnotro web server.
 */
public final class NetworkUtil {
    /**
     * Base URL for every request; the JVM system property "dispatch.host" overrides the built-in
     * default.
     */
    private static final String DTRWEB_HOST = System.getProperty("dispatch.host", "https://login.dispatch.example");

    /**
     * Result of one server exchange: body is set on success and message on failure. A successful
     * file download from saveResponse leaves both null, so callers test message first.
     */
    public static class DtrwebResp {
        public final JSONObject body;
        public final String message;
        public DtrwebResp(JSONObject body, String message) {
            this.body = body;
            this.message = message;
        }
    }

    /**
     * Raised by execute when the server answers HTTP 412; call catches it, reloads configuration
     * with getBo and repeats the request.
     */
    public static class GetBoNeeded extends Exception {
        public GetBoNeeded(String msg) {
            super(msg);
        }
    }

    /**
     * Raised when the server reports a failure for registration, configuration or upload, carrying
     * the server's text.
     */
    public static class SyncError extends Exception {
        public SyncError(String msg) {
            super(msg);
        }
        public SyncError() {
            super();
        }
    }

    /**
     * Connection-level failure whose message is already worded for display to the driver.
     */
    public static class NetError extends Exception {
        public NetError(String msg) {
            super(msg);
        }
    }

    /**
     * Request body made from the JSON object's string form; getContentType reports plain
     * application/json with no charset parameter.
     */
    public static class JSONEntity extends ByteArrayEntity {
        public JSONEntity(JSONObject data) {
            super(jsonToBytes(data));
        }

        /**
         * getBytes() with no argument encodes using the platform default charset.
         */
        private static byte[] jsonToBytes(JSONObject data) {
            return data.toString().getBytes();
        }

        @Override
        public Header getContentType() {
            return new BasicHeader("Content-Type", "application/json");
        }
    }

    /**
     * A fresh client is built per request and must be closed by the caller, as execute does in its
     * finally block. Timeouts: 60 s to connect, 300 s between socket reads, and 300 s waiting for
     * a pooled connection.
     */
    private static AndroidHttpClient getHttpClient(Context context) {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Evnotro for Drivers - Android", context);
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 300000);
        ConnManagerParams.setTimeout(params, 300000L);
        return httpClient;
    }

    /**
     * Reads the whole stream into a growing char buffer and returns it as a String. Each pass
     * first adds the previous read count to the length, grows capacity by 256 when full, then
     * reads into the free space. For a 300-char body: read 256, capacity grows to 512, read 44,
     * length 300, next read returns -1 and the loop ends before -1 is added.
     */
    private static String readAll(InputStream is, String charSet) throws IOException {
        CharArrayBuffer raw = new CharArrayBuffer(256);
        InputStreamReader ireader = new InputStreamReader(is, charSet);
        int cnt = 0;
        try {
            while (cnt != -1) {
                raw.setLength(raw.length() + cnt);
                if (raw.length() == raw.capacity()) raw.ensureCapacity(raw.capacity() + 256);
                cnt = ireader.read(raw.buffer(), raw.length(), raw.capacity() - raw.length());
            }
        } finally {
            // Closing the reader also closes the underlying response stream.
            ireader.close();
        }
        return raw.substring(0, raw.length());
    }

    /**
     * Returns the parsed body only when the entity's media type, ignoring parameters after ';', is
     * exactly application/json; "application/json; charset=utf-8" qualifies, "text/html" yields
     * null. Text is always decoded as UTF-8. Malformed JSON is reported and gives null, while I/O
     * errors propagate.
     */
    private static JSONObject readJSONBody(HttpResponse resp) throws IOException {
        HttpEntity ent = resp.getEntity();
        if (ent == null) return null;
        Header cth = ent.getContentType();
        if (cth == null) return null;
        String fullCt = cth.getValue();
        if (fullCt == null) return null;
        String ct = fullCt.split(";")[0].trim();
        if (ct == null) return null;
        if (!ct.equals("application/json")) return null;
        // Unwraps gzip because execute asks the server for compressed responses.
        InputStream istream = AndroidHttpClient.getUngzippedContent(ent);
        try {
            if (istream != null) {
                return new JSONObject(readAll(istream, "UTF-8"));
            }
        } catch (JSONException e) {
            DtrError.report_error("Parsing json block", e);
        } finally {
            if (istream != null) {
                istream.close();
            }
        }
        return null;
    }

    /**
     * Interprets the server envelope {"success": ..., "messages": [[code, text], ...]}. On failure
     * the text of the first message becomes the result message, unless the status is 401 with code
     * "E.AuthFail", which throws so call can refresh the token. A missing "success" key throws
     * JSONException, which execute turns into a generic error response. A non-JSON body is
     * reported and described by the HTTP reason phrase.
     */
    private static DtrwebResp parseResponse(int code, HttpResponse resp) throws JSONException, AuthenticationException, IOException {
        JSONObject data = readJSONBody(resp);
        if (null != data) {
            if (data.getBoolean("success")) {
                return new DtrwebResp(data, null);
            } else {
                JSONArray firstMessage = data.getJSONArray("messages").optJSONArray(0);
                String det = firstMessage.optString(1, "Unknown error returned from Evnotro server");
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && firstMessage.optString(0).equals("E.AuthFail")) {
                    throw new AuthenticationException(det);
                } else {
                    return new DtrwebResp(null, det);
                }
            }
        } else {
            DtrError.report_error("HTTP request to evnotro failed: " + resp.getStatusLine().getReasonPhrase());
            return new DtrwebResp(null, "Error during request to Evnotro - " + resp.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Response handling for downloads that go to a file. Any 401 throws for re-authentication
     * regardless of body, other non-200 codes yield an error message from the JSON envelope or
     * reason phrase, and 200 streams the body into inbound.changes.
     */
    private static DtrwebResp saveResponse(int code, HttpResponse resp, OrderSync.InboundChanges inbound) throws AuthenticationException, IOException, JSONException {
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new AuthenticationException(resp.getStatusLine().getReasonPhrase());
        } else if (code != HttpURLConnection.HTTP_OK) {
            JSONObject data = readJSONBody(resp);
            if (null != data) {
                String det = data.getJSONArray("messages").optJSONArray(0).optString(1, "Unknown error returned from Evnotro server");
                return new DtrwebResp(null, det);
            } else {
                DtrError.report_error("HTTP request to evnotro failed: " + resp.getStatusLine().getReasonPhrase());
                return new DtrwebResp(null, "Error during request to Evnotro - " + resp.getStatusLine().getReasonPhrase());
            }
        } else {
            // delta becomes true only when the first Dtr-Delta header equals "Y"; a response
            // without that header fails here with an index error.
            inbound.delta = resp.getHeaders("Dtr-Delta")[0].getValue().equals("Y");
            InputStream inp = AndroidHttpClient.getUngzippedContent(resp.getEntity());
            try {
                // Copies in 1024-byte chunks; the nested finally blocks close the file before the
                // network stream and close each even when copying fails.
                FileOutputStream outp = new FileOutputStream(inbound.changes);
                try {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int n = inp.read(buffer);
                        if (-1 == n) break;
                        outp.write(buffer, 0, n);
                    }
                } finally {
                    outp.close();
                }
            } finally {
                inp.close();
            }
            // Both fields null tell call's callers the data now sits in the inbound file.
            return new DtrwebResp(null, null);
        }
    }

    /**
     * Sends one request and classifies the outcome. The 412 check runs before the body is read,
     * and inbound decides between JSON parsing and saving to file. Network exceptions become
     * NetError, a JSONException becomes a generic error response instead of propagating, and the
     * client is closed on every path.
     */
    private static DtrwebResp execute(Context context, final HttpUriRequest req, HttpContext ctx, OrderSync.InboundChanges inbound) throws AuthenticationException, GetBoNeeded, NetError {
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(req);
        // call resends the same request object on retry, so the old install-id header is removed
        // first to keep a single copy.
        req.removeHeaders("Dtr-D4D-install-id");
        req.addHeader("Dtr-D4D-install-id", Installation.id(context));
        final AndroidHttpClient client = getHttpClient(context);
        try {
            HttpResponse resp = client.execute(req, ctx);
            int code = resp.getStatusLine().getStatusCode();
            if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
                throw new GetBoNeeded("Call get_bo needed");
            } else {
                if (null == inbound) return parseResponse(code, resp);
                else return saveResponse(code, resp, inbound);
            }
        } catch (HttpHostConnectException e) {
            throw new NetError("Unable to connect to Evnotro - " + e.getMessage());
        } catch (SocketException e) {
            // Only the exact "Network unreachable" message gets the are-you-online hint; other
            // socket errors get the generic text.
            if ("Network unreachable".equals(e.getMessage())) {
                throw new NetError("Unable to get network connection.  Are you online?");
            } else {
                throw new NetError("Unable to reach Evnotro server");
            }
        } catch (ConnectTimeoutException e) {
            throw new NetError("Unable to reach Evnotro server");
        } catch (IOException e) {
            throw new NetError("Unable to reach Evnotro server");
        } catch (JSONException e) {
            DtrError.report_error("Accessing evnotro web", e);
            return new DtrwebResp(null, "Unknown error during request to Evnotro");
        } finally {
            client.close();
        }
    }

    /**
     * Authenticated request with up to five attempts. An auth failure invalidates the cached token
     * in AccountManager, blocks for a new one and replaces the cookie header. A 412 runs getBo,
     * which changes sys.checksum, so the checksum header is replaced when add_checksum is set.
     * NetError and other exceptions leave without retry.
     */
    static DtrwebResp call(Context context, final ORDERSContentProvider.SystemData sys, SyncAdapter.DtrSyncContext ctx, final HttpUriRequest req, final boolean add_checksum, OrderSync.InboundChanges inbound)
            throws OperationCanceledException, AuthenticatorException, IOException, AuthenticationException, JSONException, SyncError, NetError {
        AccountManager mgr = AccountManager.get(context);
        req.addHeader("Cookie", "e3_session=" + ctx.authtoken);
        if (add_checksum) req.addHeader("Dtr-Metadata", sys.checksum);
        boolean retry = true;
        int attempts = 0;
        DtrwebResp resp = null;
        // If every one of the five attempts needed a retry, for example five 401 answers, retry is
        // still true after the loop and the generic error below is returned.
        while (retry && attempts < 5) {
            retry = false;
            attempts ++;
            try {
                resp = execute(context.getApplicationContext(), req, null, inbound);
            } catch (AuthenticationException e) {
                mgr.invalidateAuthToken("com.evnotro.android.dtrweb", ctx.authtoken);
                // The last argument makes AccountManager notify the user if new credentials must
                // be entered.
                ctx.authtoken = mgr.blockingGetAuthToken(ctx.me, "com.evnotro.android.dtrweb", true);
                req.removeHeaders("Cookie");
                req.addHeader("Cookie", "e3_session=" + ctx.authtoken);
                retry = true;
            } catch (GetBoNeeded needed) {
                // getBo itself goes through call, so configuration refresh uses the same retry
                // rules.
                getBo(context, sys, ctx);
                if (add_checksum) {
                    req.removeHeaders("Dtr-Metadata");
                    req.addHeader("Dtr-Metadata", sys.checksum);
                }
                retry = true;
            }
        }

        if (retry) {
            return new DtrwebResp(null, "Unable to get response from Evnotro server");
        } else {
            return resp;
        }
    }

    /**
     * Outcome of login: ok with token, bo, driver and updateNeeded, or not ok with only message.
     * updateNeeded holds the string "true" or "false".
     */
    public static class AuthResp {
        public final boolean ok;
        public final String token;
        public final String bo;
        public final String driver;
        public final String message;
        public final String updateNeeded;

        public AuthResp(String token, String bo, String driver, String updateNeeded) {
            ok = true;
            this.token = token;
            this.bo = bo;
            this.driver = driver;
            this.message = null;
            this.updateNeeded = updateNeeded;
        }
        public AuthResp(String message) {
            ok = false;
            this.token = null;
            this.bo = null;
            this.driver = null;
            this.message = message;
            this.updateNeeded = null;
        }
    }

    /**
     * Logs in with HTTP Basic credentials, bypassing call's retries. A cookie store private to
     * this call captures the e3_session cookie, whose value becomes the token. Server rejections
     * and network errors become a failed AuthResp instead of exceptions.
     */
    public static AuthResp authenticate(Context context, String username, String password) throws NetError {
        HttpGet req;
        if(Common.APP_VERSION == null) {
            req = new HttpGet(DTRWEB_HOST + "/driver/login");
        } else {
            req = new HttpGet(DTRWEB_HOST + "/driver/login?app_ver=" + Common.APP_VERSION);
        }
        // NO_WRAP keeps the encoded credentials on one header line.
        String b64 = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        req.addHeader("Authorization", "Basic " + b64);
        CookieStore cookies = new BasicCookieStore();
        HttpContext ctx = new BasicHttpContext();
        ctx.setAttribute(ClientContext.COOKIE_STORE, cookies);
        DtrwebResp resp;
        try {
            resp = execute(context.getApplicationContext(), req, ctx, null);
        } catch(AuthenticationException e) {
            return new AuthResp(e.getMessage());
        } catch(GetBoNeeded e) {
            DtrError.report_error("authenticating", e);
            return new AuthResp("Unknown error accessing Evnotro server");
        } catch(NetError e) {
            return new AuthResp(e.getMessage());
        }
        if (resp.body != null) {
            JSONArray drv;
            String bo = null;
            String driver = null;
            try {
                // The "driver" array is read as [bo, driver]; if it is missing the error is
                // reported and login still succeeds with null bo and driver.
                drv = resp.body.getJSONArray("driver");
                bo = drv.getString(0);
                driver = drv.getString(1);
            } catch (JSONException e) {
                DtrError.report_error("No bo/driver returned", e);
            }
            String update_needed;
            // Only an explicit true value of "update_needed" gives "true"; absent or false gives
            // "false".
            if(resp.body.optBoolean("update_needed", false)) {
                update_needed = "true";
            } else {
                update_needed = "false";
            }
            Iterator<Cookie> cookieIter =  cookies.getCookies().iterator();
            while (cookieIter.hasNext()) {
                Cookie c = cookieIter.next();
                if (c.getName().equals("e3_session")) {
                    String authToken = c.getValue();
                    return new AuthResp(authToken, bo, driver, update_needed);
                }
            }
            // A successful body without the session cookie is treated as failure, since later
            // calls need the token.
            DtrError.report_error("Unable to find e3_session cookie");
            return new AuthResp("Unknown error accessing Evnotro server");
        } else {
            return new AuthResp(resp.message);
        }
    }

    /**
     * Registers this device with the server: app version name, phone number, OS and device
     * details, GPS permission state and the last known checksum. Missing version or phone values
     * are sent as "unknown". It posts without the checksum header and can trigger a configuration
     * reload.
     */
    private static void setDriver(Context context, SyncAdapter.DtrSyncContext ctx, ORDERSContentProvider.SystemData sys) throws OperationCanceledException, AuthenticatorException, IOException, AuthenticationException, JSONException, SyncError, NetError {
        HttpPost req = new HttpPost(DTRWEB_HOST + "/driver/set_driver");

        String ver = null;
        try {
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ver = pkg.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Version is reported as unknown
        }
        if(ver == null) ver = "unknown";

        String phone = "unknown";
        // The phone number is read only when READ_PHONE_STATE is granted, otherwise it stays
        // "unknown".
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            phone = tMgr.getLine1Number();
            if(phone == null) phone = "unknown";
        }

        JSONObject data = new JSONObject();
        data.put("type", "Android");
        data.put("ver", ver);
        data.put("firmware_version", Build.VERSION.RELEASE);
        data.put("device_brand", Build.MANUFACTURER);
        data.put("device_model", Build.MODEL);
        data.put("phone", phone);
        data.put("track", Common.isGPSPermissionGranted(context));
        // The previous checksum lets the server signal through get_bo_needed whether the stored
        // configuration is stale.
        data.put("push_type", "c2dm");
        data.put("last_checksum", sys.checksum);
        req.setEntity(new JSONEntity(data));
        DtrwebResp resp = call(context, sys, ctx, req, false, null);
        // A null message means parseResponse returned a success body, so body is non-null below.
        if (resp.message != null)
            throw new SyncError("Unable to register driver id with Evnotro Server: " + resp.message);
        if (resp.body.optBoolean("get_bo_needed", false)) {
            getBo(context, sys, ctx);
        }
    }

    /**
     * Sends the driver's bo and the field lists from SupportedFields, then overwrites checksum,
     * bo_type, bo_ver and bo_custom in the shared SystemData. Any of those keys missing from the
     * reply throws JSONException after earlier fields were already updated.
     */
    private static void getBo(Context context, ORDERSContentProvider.SystemData sys, SyncAdapter.DtrSyncContext ctx) throws AuthenticationException, OperationCanceledException, AuthenticatorException, IOException, JSONException, SyncError, NetError {
        HttpPost req = new HttpPost(DTRWEB_HOST + "/driver/get_bo");
        JSONObject data = new JSONObject();
        data.put("bo", sys.bo);
        data.put("except_fields", new JSONArray(Arrays.asList(SupportedFields.EX_RO)));
        data.put("exprof_fields", new JSONArray(Arrays.asList(SupportedFields.PRO_RO)));
        data.put("order_fields", new JSONArray(Arrays.asList(SupportedFields.OP_RO)));
        data.put("order_update", new JSONArray(Arrays.asList(SupportedFields.OP_RW)));
        data.put("stop_fields", new JSONArray(Arrays.asList(SupportedFields.DI_RO)));
        data.put("stop_update", new JSONArray(Arrays.asList(SupportedFields.DI_RW)));
        HttpEntity entity = new JSONEntity(data);
        req.setEntity(entity);
        DtrwebResp resp = call(context, sys, ctx, req, false, null);
        if (resp.message != null)
            throw new SyncError("Unable to pull configuration from Evnotro Server: " + resp.message);
        JSONObject body = resp.body;
        sys.checksum = body.getString("checksum");
        sys.bo_type = body.getString("bo_type");
        sys.bo_ver = body.getString("bo_ver");
        sys.bo_custom = body.getString("bo_custom");
    }

    /**
     * Runs one sync cycle in a fixed order: register once, load configuration when no checksum is
     * known, upload pending changes, then download. Upload failures throw SyncError, but download
     * failures are posted to ctx and give a null result.
     */
    public static OrderSync.InboundChanges syncOrders(Context context, SyncAdapter.DtrSyncContext ctx, String lastSyncMarker, OrderSync.OutboundChanges changes) throws AuthenticationException, OperationCanceledException, AuthenticatorException, IOException, JSONException, SyncError, NetError {
        if (!ctx.sys.set_driver_called) {
            ctx.addMessage(false, R.string.sync_record_driver);
            setDriver(context, ctx, ctx.sys);
            // The flag is set only after setDriver succeeds, so a failed registration is tried
            // again on the next sync.
            ctx.sys.set_driver_called = true;
        }
        if (ctx.sys.checksum == null) {
            ctx.addMessage(false, R.string.sync_get_bo);
            getBo(context, ctx.sys, ctx);
        }
        String qs = "?bo=" + URLEncoder.encode(ctx.sys.bo) + "&driver=" + URLEncoder.encode(ctx.sys.driver);
        // The upload is skipped entirely when there are no order, stop or location changes.
        if (changes.orders.size() > 0 || changes.stops.size() > 0 || changes.locs.size() > 0) {
            ctx.addMessage(false, R.string.sync_sending_changes);
            HttpPost req = new HttpPost(DTRWEB_HOST + "/driver/update" + qs + "&image_proc=2");
            HttpEntity entity = new FileEntity(changes.changes, "application/json");
            req.setEntity(entity);
            DtrwebResp resp = call(context, ctx.sys, ctx, req, true, null);

            if (resp.message != null)
                throw new SyncError("Unable to send updated to Evnotro Server:" + resp.message);

            // The server's per-order and per-stop result objects are stored on changes for the
            // caller to apply.
            changes.orderSuccessIds = resp.body.getJSONObject("orders");
            changes.stopSuccessIds = resp.body.getJSONObject("stops");
        }

        ctx.addMessage(false, R.string.sync_pulling_updates);
        OrderSync.InboundChanges inbound = new OrderSync.InboundChanges(context, ctx.sys);
        HttpGet req;
        // A full download is used when requested or when no checkpoint exists yet; otherwise only
        // changes since the stored checkpoint are requested.
        if (ctx.full || ctx.sys.checkpoint == null) {
            req = new HttpGet(DTRWEB_HOST + "/driver/full" + qs);
        } else {
            req = new HttpGet(DTRWEB_HOST + "/driver/since" + qs + "&since=" + URLEncoder.encode(ctx.sys.checkpoint));
        }
        // Passing inbound makes saveResponse write the body to the inbound file instead of parsing
        // it as JSON.
        DtrwebResp resp = call(context, ctx.sys, ctx, req, true, inbound);
        if (resp.message != null) {
            ctx.addMessage(true, R.string.sync_err_dtrerr, "Unable to pull orders from Evnotro Server:" + resp.message);
            inbound = null;
        }
        return inbound;
    }
}
