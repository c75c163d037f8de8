package com.evnotro.android.driver;

import android.app.IntentService;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.dispatchstub.DispatchStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the order tests share: stand-in data, opening an order as a driver would, running queued
 * services, waiting for loaders.
 */
final class StopFlow {
    private StopFlow() {
    }

    /** Stops the stand-in, lets edit change its data, starts it again on the same port. */
    static DispatchStub edit(DispatchStub server, Consumer<JsonObject> edit) throws Exception {
        server.stop();
        JsonObject data = data();
        edit.accept(data);
        Files.write(TestSupport.lastData.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return DispatchStub.start(TestSupport.lastData, URI.create(System.getProperty("dispatch.host")).getPort());
    }

    /**
     * Starts the stand-in on its data as changed by edit (null: unchanged); driver1 logs in and
     * the app syncs it down. Stop the returned server after the test.
     */
    static DispatchStub serve(Consumer<JsonObject> edit) throws Exception {
        DispatchStub server = TestSupport.startServer();
        if (edit != null) server = edit(server, edit);
        TestSupport.grantAll();
        SyncResult result = TestSupport.sync(TestSupport.loggedIn(), true);
        if (result.hasError()) {
            server.stop();
            throw new AssertionError(String.valueOf(result));
        }
        return server;
    }

    /** The stand-in's stored state. */
    static JsonObject data() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(TestSupport.lastData.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    static JsonObject record(String section, String recordId) throws Exception {
        for (JsonElement e : data().getAsJsonArray(section)) {
            if (recordId.equals(e.getAsJsonObject().get("record_id").getAsString())) return e.getAsJsonObject();
        }
        return null;
    }

    static long rowId(String orderId) {
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {"_id"},
                "order_id=?", new String[] {orderId}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    static String column(String orderId, String column) {
        Cursor c = TestSupport.resolver().query(ORDERSContentProvider.CONTENT_URI, new String[] {column},
                "order_id=?", new String[] {orderId}, null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    private static ActivityController<OrderActivity> screen;

    /** The order screen as a tap in the order list opens it. */
    static OrderActivity open(String orderId) {
        Intent i = new Intent(TestSupport.app(), OrderActivity.class).putExtra("id", rowId(orderId));
        screen = Robolectric.buildActivity(OrderActivity.class, i).setup();
        settle();
        return screen.get();
    }

    static ActivityController<OrderActivity> screen() {
        return screen;
    }

    /** The order screen finished itself: the system takes it down. */
    static void closed() {
        if (!screen.get().isFinishing()) throw new AssertionError("order screen still open");
        screen.pause().stop().destroy();
        settle();
    }

    /** The system took the order screen down with the app; the driver comes back to it. */
    static OrderActivity restored() {
        Bundle state = new Bundle();
        screen.pause().saveInstanceState(state).stop().destroy();
        settle();
        screen = Robolectric.buildActivity(OrderActivity.class, screen.getIntent()).setup(state);
        settle();
        return screen.get();
    }

    /** Open, then "complete" on the detail screen: the status update screen. */
    static OrderActivity arrive(String orderId) {
        OrderActivity a = open(orderId);
        a.findViewById(R.id.complete_button).performClick();
        settle();
        return a;
    }

    static AlertDialog dialog(OrderActivity a, String tag) {
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A scanner's read on the open screen, and what it starts. */
    static void scan(String code) {
        TestSupport.app().sendOrderedBroadcast(new Intent("BARCODE_SCANNED").putExtra("code", code), null);
        settle();
    }

    /**
     * Lets the app's queued work run as a device would: the main looper, the loaders' background
     * queries and the IntentServices it started, in order, until nothing is left.
     */
    static void settle() {
        Intent i;
        do {
            ShadowLooper.idleMainLooper();
            while (LOADERS.getActiveCount() > 0 || !LOADERS.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle()) {
                SystemClock.sleep(5);
                ShadowLooper.idleMainLooper();
            }
            i = shadowOf(TestSupport.app()).getNextStartedService();
            if (i != null) run(i);
        } while (i != null);
    }

    /** Lets loaders and other background work deliver until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }

    private static void run(Intent i) {
        try {
            Class<?> cls = Class.forName(i.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                HANDLE.invoke(Robolectric.buildIntentService(cls.asSubclass(IntentService.class), i).create().get(), i);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Method HANDLE;
    /** The pool the support loaders (AsyncTaskLoader) query on. */
    private static final ThreadPoolExecutor LOADERS;

    static {
        try {
            HANDLE = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            HANDLE.setAccessible(true);
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            LOADERS = (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
