/*
 * Stand-in for the dispatch server, for tests and the README's start. It is not the real
 * server. It serves only the calls the app makes (/driver/* and /amazon/*) over plain HTTP on
 * 127.0.0.1. Its users, orders, stops, exception codes and profiles come from a JSON data file,
 * and it writes its whole state back to that file after each change.
 */
package com.evnotro.dispatchstub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Start it with {@link #start(File)} and point the app at {@link #url()} through the system
 * property "dispatch.host". The data file is rewritten, so tests should start it on a copy.
 */
public class DispatchStub {
    private final File file;
    private final JsonObject state;
    private final HttpServer server;

    private DispatchStub(File file, int port) throws IOException {
        this.file = file;
        state = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DispatchStub start(File data) throws IOException {
        return new DispatchStub(data, 0);
    }

    public static DispatchStub start(File data, int port) throws IOException {
        return new DispatchStub(data, port);
    }

    /** Command line: data file, optional port. Prints the URL. */
    public static void main(String[] args) throws IOException {
        DispatchStub stub = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(stub.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonObject req = null;
        if ("POST".equals(ex.getRequestMethod())) {
            req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (path.equals("/driver/login")) {
            login(ex);
            return;
        }
        String user = session(ex);
        if (user == null) {
            send(ex, 401, fail("E.AuthFail", "Session unknown or expired"));
            return;
        }
        JsonObject resp = ok();
        switch (path) {
            case "/driver/set_driver":
                obj(state, "devices").add(user, req);
                save();
                break;
            case "/driver/get_bo":
                for (Map.Entry<String, JsonElement> kv : obj(state, "config").entrySet()) {
                    resp.add(kv.getKey(), kv.getValue());
                }
                break;
            case "/driver/update":
                resp.add("orders", merge(list(state, "orders"), req.getAsJsonArray("orders")));
                resp.add("stops", merge(list(state, "stops"), req.getAsJsonArray("stops")));
                if (req.has("locs")) list(state, "locations").addAll(req.getAsJsonArray("locs"));
                save();
                break;
            case "/driver/full":
            case "/driver/since":
                // Always the full set of active records.
                resp = new JsonObject();
                resp.add("orders", active(list(state, "orders")));
                resp.add("stops", active(list(state, "stops")));
                resp.add("exception_codes", list(state, "exception_codes"));
                resp.add("exception_profs", list(state, "exception_profs"));
                resp.addProperty("checkpoint", String.valueOf(seq()));
                ex.getResponseHeaders().set("Dtr-Delta", "N");
                break;
            case "/amazon/sort_center_wait_to_load":
                resp.addProperty("load_ok", obj(obj(state, "sc_arrivals"), req.get("stop_rec_id").getAsString()).has("door"));
                break;
            case "/amazon/sort_center_updates_from_driver":
                JsonObject sc = obj(obj(state, "sc_arrivals"), req.get("stop_rec_id").getAsString());
                JsonObject results = new JsonObject();
                for (JsonElement e : req.getAsJsonArray("msgs")) {
                    JsonObject msg = e.getAsJsonObject();
                    switch (msg.get("typ").getAsString()) {
                        case "at_door":
                            sc.add("door", msg.get("door_id"));
                            break;
                        case "start_load":
                            sc.addProperty("start_load", true);
                            break;
                        case "load":
                            list(sc, "pallets").add(msg.get("pallet"));
                            break;
                        case "done_load":
                            sc.add("pallets", msg.get("pallets"));
                            sc.addProperty("done", true);
                            break;
                    }
                    results.addProperty(msg.get("id").getAsString(), true);
                }
                save();
                resp.addProperty("load_ok", sc.has("door"));
                resp.add("msgs", results);
                break;
            default:
                send(ex, 404, fail("E.NotFound", "Unknown path " + path));
                return;
        }
        send(ex, 200, resp);
    }

    private void login(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            user = find(list(state, "users"), "username", up[0]);
            if (user != null && (up.length < 2 || !up[1].equals(str(user, "password")))) user = null;
        }
        if (user == null) {
            send(ex, 401, fail("E.AuthFail", "Invalid username or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        obj(state, "sessions").addProperty(token, str(user, "username"));
        save();
        JsonObject resp = ok();
        JsonArray driver = new JsonArray();
        driver.add(user.get("bo"));
        driver.add(user.get("driver"));
        resp.add("driver", driver);
        resp.addProperty("update_needed", user.has("update_needed") && user.get("update_needed").getAsBoolean());
        ex.getResponseHeaders().add("Set-Cookie", "e3_session=" + token + "; Path=/");
        send(ex, 200, resp);
    }

    private String session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (c.startsWith("e3_session=")) return str(obj(state, "sessions"), c.substring(11));
        }
        return null;
    }

    /** Merges each update into the stored record with its record_id; answers per id. */
    private JsonObject merge(JsonArray records, JsonArray updates) {
        JsonObject results = new JsonObject();
        if (updates == null) return results;
        for (JsonElement e : updates) {
            JsonObject upd = e.getAsJsonObject();
            String id = str(upd, "record_id");
            JsonObject rec = find(records, "record_id", id);
            JsonArray result = new JsonArray();
            if (rec == null) {
                result.add(false);
                JsonArray msgs = new JsonArray();
                msgs.add("unknown record");
                result.add(msgs);
            } else {
                for (Map.Entry<String, JsonElement> kv : upd.entrySet()) {
                    String key = kv.getKey();
                    if (key.equals("oposig.")) {
                        for (JsonElement sig : kv.getValue().getAsJsonArray()) {
                            JsonObject s = sig.getAsJsonObject().deepCopy();
                            s.addProperty("record_id", id);
                            list(state, "signatures").add(s);
                        }
                    } else if (key.equals("dionot.")) {
                        list(rec, key).addAll(kv.getValue().getAsJsonArray());
                    } else if (key.equals("opline.") || key.equals("diline.")) {
                        mergeItems(id, list(rec, key), kv.getValue().getAsJsonArray());
                    } else {
                        put(rec, key, kv.getValue());
                    }
                }
                result.add(true);
            }
            results.add(id, result);
        }
        return results;
    }

    /**
     * Items match by record_id, then by item number; scans are appended, other keys overwritten.
     * A new line gets a record id of its own, which the phone's row takes at the next download.
     */
    private static void mergeItems(String parentId, JsonArray items, JsonArray updates) {
        for (JsonElement e : updates) {
            JsonObject upd = e.getAsJsonObject();
            JsonObject item = find(items, "record_id", str(upd, "record_id"));
            if (item == null) item = find(items, null, itemNum(upd));
            if (item == null) {
                if (str(upd, "record_id") == null) upd.addProperty("record_id", parentId + "-" + (items.size() + 1));
                items.add(upd);
                continue;
            }
            for (Map.Entry<String, JsonElement> kv : upd.entrySet()) {
                if (kv.getKey().equals("opscan.") || kv.getKey().equals("diitsc.")) {
                    list(item, kv.getKey()).addAll(kv.getValue().getAsJsonArray());
                } else {
                    put(item, kv.getKey(), kv.getValue());
                }
            }
        }
    }

    private static String itemNum(JsonObject item) {
        String num = str(item, "dili_item");
        if (num == null) num = str(item, "opli_item");
        if (num == null) num = str(item, "opli_refr");
        return num;
    }

    /** Records with no action flag left are done and leave the download. */
    private static JsonArray active(JsonArray records) {
        JsonArray out = new JsonArray();
        for (JsonElement e : records) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "action_p") != null || str(o, "action_d") != null || str(o, "action_r") != null) out.add(o);
        }
        return out;
    }

    /** Finds the object whose key (or item number when key is null) equals value. */
    private static JsonObject find(JsonArray list, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (value.equals(key == null ? itemNum(o) : str(o, key))) return o;
        }
        return null;
    }

    /** JSON null clears the key. */
    private static void put(JsonObject o, String key, JsonElement value) {
        if (value.isJsonNull()) o.remove(key);
        else o.add(key, value);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonObject)) o.add(key, new JsonObject());
        return o.getAsJsonObject(key);
    }

    private static JsonArray list(JsonObject o, String key) {
        if (!(o.get(key) instanceof JsonArray)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private long seq() {
        return state.has("seq") ? state.get("seq").getAsLong() : 0;
    }

    private void save() throws IOException {
        state.addProperty("seq", seq() + 1);
        String json = new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(state);
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private static JsonObject fail(String code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        JsonArray msg = new JsonArray();
        msg.add(code);
        msg.add(text);
        JsonArray msgs = new JsonArray();
        msgs.add(msg);
        o.add("messages", msgs);
        return o;
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
