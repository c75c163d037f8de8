/*
 * Tests signature capture for order 1001 at pickup, using LoggedInBase's account and server
 * together with the StopFlow helpers that arrive, settle and read columns. sign drives the pad
 * with one synthetic stroke and confirms it. Departure then stores the image, and the later sync
 * sends it to the server. The other tests check that an open signature screen survives the
 * activity being recreated, and that an order requiring a signature image holds departure until it
 * is signed.
 */
package com.evnotro.android.driver;

import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evnotro.android.driver.ui.OrderActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Signature capture on the stand-in's order 1001 at pickup, saved on departure. */
@RunWith(RobolectricTestRunner.class)
public class SignatureTest extends LoggedInBase {
    /** Sign button, one finger stroke on the pad, Done: back on the status update screen. */
    private static void sign(OrderActivity a) {
        // The sign button adds a pad under signature_layout, and settle lets that happen before
        // the pad is looked up.
        a.findViewById(R.id.sign_button).performClick();
        StopFlow.settle();
        View pad = ((ViewGroup) a.findViewById(R.id.signature_layout)).getChildAt(0);
        // All four events share down time t, with event times 10 ms apart. Down, two moves and up
        // form one stroke from (10,10) to (120,20).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 120, 20, 0));
        a.findViewById(R.id.sign_done_button).performClick();
        StopFlow.settle();
    }

    @Test
    public void signatureIsStoredAsPickupSignatureAndUploadedOnDeparture() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("1001");
        sign(a);
        a.findViewById(R.id.done_button).performClick();
        StopFlow.closed();

        String stored = StopFlow.column("1001", "pickup_sig");
        // The column holds Base64 text. Its decoded bytes start with the PNG signature, and by the
        // PNG IHDR layout, offsets 16 and 20 hold the width and height, so the saved image is 440
        // by 240.
        ByteBuffer png = ByteBuffer.wrap(Base64.decode(stored, Base64.DEFAULT));
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(440, png.getInt(16));
        assertEquals(240, png.getInt(20));
        assertNotNull(StopFlow.column("1001", "pickup_sig_ts"));

        // After this second sync the server data must hold the signature.
        TestSupport.sync(account, false);
        JsonObject uploaded = null;
        // Picks the uploaded entry for record 1001. Its image must be the same Base64 string that
        // was stored locally.
        for (JsonElement e : StopFlow.data().getAsJsonArray("signatures")) {
            if ("1001".equals(e.getAsJsonObject().get("record_id").getAsString())) uploaded = e.getAsJsonObject();
        }
        assertEquals(1, uploaded.get("stop_type").getAsInt());
        assertEquals(stored, uploaded.get("image_data").getAsString());
    }

    @Test
    public void signScreenComesBackAfterTheAppWasReclaimed() throws Exception {
        TestSupport.sync(account, true);
        StopFlow.arrive("1001").findViewById(R.id.sign_button).performClick();
        StopFlow.settle();
        // restored recreates the activity as after the app was reclaimed. The screen must stay
        // open with the pad rebuilt, which means exactly one child.
        OrderActivity a = StopFlow.restored();
        assertFalse(a.isFinishing());
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.signature_layout)).getChildCount());
    }

    @Test
    public void requiredSignatureImageHoldsDepartureUntilSigned() throws Exception {
        // Sets opor_kreq and opor_ireq on the first order, which this test relies on to make a
        // signature image required.
        server = StopFlow.edit(server, d -> {
            JsonObject order = d.getAsJsonArray("orders").get(0).getAsJsonObject();
            order.addProperty("opor_kreq", true);
            order.addProperty("opor_ireq", true);
        });
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("1001");
        ((EditText) a.findViewById(R.id.signatory)).setText("Dana");
        a.findViewById(R.id.done_button).performClick();
        StopFlow.settle();
        assertFalse(a.isFinishing());
        assertNotNull(((Button) a.findViewById(R.id.sign_button)).getError());

        sign(a);
        a.findViewById(R.id.done_button).performClick();
        StopFlow.settle();
        assertTrue(a.isFinishing());
    }
}
