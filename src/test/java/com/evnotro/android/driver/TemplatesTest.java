/*
 * Checks how an order is rendered as text: as a list row built by Order.formatAsSpanned, with its
 * bold and italic spans and its colour, and as the detail screen's text blocks and hidden layouts.
 * Each test serves its own orders and stops through OrderListTest.serve, building them with
 * OrderListTest.order and OrderUpdateTest.stop and a JSONObject of field overrides. It opens
 * screens with OrderDetailTest.open, and finds rows and drains queued work with StopFlow.rowId and
 * StopFlow.settle.
 */
package com.evnotro.android.driver;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.evnotro.android.driver.model.Order;
import com.evnotro.android.driver.ui.OrderActivity;
import com.evnotro.dispatchstub.DispatchStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evnotro.android.driver.OrderDetailTest.open;
import static com.evnotro.android.driver.OrderListTest.order;
import static com.evnotro.android.driver.OrderListTest.serve;
import static com.evnotro.android.driver.OrderUpdateTest.stop;
import static com.evnotro.android.driver.StopFlow.rowId;
import static com.evnotro.android.driver.StopFlow.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The text templates that render an order, in the list and on the detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    /**
     * Stays null until a test calls serve, so tearDown skips it when a test fails before that.
     */
    private DispatchStub server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Looks up the provider row of the order id, loads the Order from it, and formats it as the
     * list row's text.
     */
    private static Spanned listRow(String order) {
        return Order.by_id(TestSupport.app(), rowId(order)).formatAsSpanned(101, TestSupport.app());
    }

    /** Whether a style of this kind covers the text from start to its end. */
    private static boolean styled(Spanned text, int start, int style) {
        // getSpans returns every StyleSpan overlapping [start, end). The check keeps only those
        // starting at or before start and ending exactly at the end; for example, an italic span
        // over just the fallback line passes when start is length minus the fallback's length.
        for (StyleSpan span : text.getSpans(start, text.length(), StyleSpan.class)) {
            if (span.getStyle() == style && text.getSpanStart(span) <= start && text.getSpanEnd(span) == text.length()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first ForegroundColorSpan, so the row must carry at least one or the index fails.
     */
    private static int colour(Spanned text) {
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void listRowShowsTheNextStopStyledBySeenAndWorking() throws Exception {
        // Nulls the four pickup address fields, so the row's second line falls back to the
        // no-address text.
        JSONObject noAddress = new JSONObject().put("PUPStopCritical", "2030-01-15 14:00")
                .put("opor_puad", JSONObject.NULL).put("opor_puct", JSONObject.NULL)
                .put("opor_pust", JSONObject.NULL).put("opor_puzp", JSONObject.NULL);
        // 1002 has action_p set to null, and its row shows the delivery instead of the pickup; no
        // stops are served.
        server = serve(new JSONArray().put(order("1001", null))
                .put(order("1002", new JSONObject().put("action_p", JSONObject.NULL)))
                .put(order("1003", noAddress)), new JSONArray());

        Spanned first = listRow("1001");
        assertEquals("Pickup 8:00am - 9:00am from Harbor Supplies\n12 Dock Street, Springfield, IL 62701", first.toString());
        // New and the one to work (the earliest): bold and green.
        assertTrue(styled(first, 0, Typeface.BOLD));
        assertEquals(0xff00ff00, colour(first));

        Spanned delivery = listRow("1002");
        assertEquals("Deliver 10:00am - 11:00am to City Clinic\n400 Main Street, Springfield, IL 62704", delivery.toString());
        // The delivery row is white, not the colour of the order to work.
        assertEquals(0xffffffff, colour(delivery));

        Spanned noPlace = listRow("1003");
        String fallback = TestSupport.app().getString(R.string.template_no_address_info);
        assertEquals("Pickup 8:00am - 9:00am from Harbor Supplies\n" + fallback, noPlace.toString());
        // The offset given is where the fallback line starts, so the italic span must cover the
        // whole of it.
        assertTrue(styled(noPlace, noPlace.length() - fallback.length(), Typeface.ITALIC));

        // Once seen, the working order is no longer bold.
        open(rowId("1001"));
        // Opening the screen starts the work that marks the order as seen; settle lets it finish
        // before the row is formatted again.
        settle();
        Spanned seen = listRow("1001");
        assertFalse(styled(seen, 0, Typeface.BOLD));
        // The seen working order keeps a green colour, but a different one from when it was new.
        assertEquals(0xff00c800, colour(seen));
    }

    @Test
    public void detailBlocksShowTheOrderAndHideWhatItLacks() throws Exception {
        // A piece count of 1 gives the singular "1 piece" in the preamble, and the yyyy-MM-dd
        // dates come out as 01/15/20.
        JSONObject onePiece = new JSONObject().put("opor_npcs", "1").put("opor_purd", "2020-01-15").put("opor_dlrd", "2020-01-15");
        server = serve(new JSONArray().put(order("1001", onePiece)),
                new JSONArray().put(stop("2001", new JSONObject(), "D1", 2).put("disi_date", "2020-01-15")));

        OrderActivity activity = open(rowId("1001"));
        assertEquals("Control #: 1001\nFor: Harbor Supplies\nService: \n1 piece weighing 12\n"
                + "Customer instructions:\nRing at the front desk\n", text(activity, R.id.preamble));
        assertEquals("Pickup 01/15/20 between 8:00am and 9:00am \nSee Dana \nHarbor Supplies\n"
                + "12 Dock Street\nSpringfield, IL 62701", text(activity, R.id.pickup_info));
        assertEquals("Deliver 01/15/20 between 10:00am and 11:00am \nSee Front desk \nCity Clinic\n"
                + "400 Main Street\nSpringfield, IL 62704", text(activity, R.id.delivery_info));
        // The round-trip block is hidden for this order.
        assertEquals(View.GONE, activity.findViewById(R.id.roundtrip_layout).getVisibility());

        // A stop shows one place; its delivery block and navigation are hidden.
        activity = open(rowId("2001"));
        String preamble = text(activity, R.id.preamble);
        assertTrue(preamble, preamble.startsWith("Control #: 2001\n") && preamble.contains("For: Corner Pharmacy\nService: \n2 pieces\n"));
        // The stop's single place goes in the first block (pickup_info), under a "Deliver"
        // heading.
        assertEquals("Deliver 01/15/20 between 11:30am and 12:00pm \nCorner Pharmacy\n77 Elm Avenue\n"
                + "Springfield, IL 62702", text(activity, R.id.pickup_info));
        assertEquals(View.GONE, activity.findViewById(R.id.delivery_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.navigate_delivery).getVisibility());
    }

    @Test
    public void aPickupDateInAnotherFormatIsLeftOut() throws Exception {
        // The pickup date is given as MM/dd/yyyy, so the date slot stays empty and leaves two
        // spaces after "Pickup".
        server = serve(new JSONArray().put(order("1001", new JSONObject().put("opor_purd", "01/15/2030"))), new JSONArray());
        assertEquals("Pickup  between 8:00am and 9:00am \nSee Dana \nHarbor Supplies\n12 Dock Street\nSpringfield, IL 62701",
                text(open(rowId("1001")), R.id.pickup_info));
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    private static String text(OrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
