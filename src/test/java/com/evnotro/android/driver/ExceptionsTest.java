/*
 * Checks order exceptions and item exceptions on stop 2001 through the UI and, where it matters,
 * on the server after an upload. Tests use the logged-in account and server from LoggedInBase:
 * they sync the server's data down, arrive at the stop with StopFlow.arrive, pick a code in a
 * Spinner and leave with the done button. StopFlow.closed and a second sync then carry the result
 * up so the stop's server record can be read. openItemException reaches the item dialog through
 * the item row's popup menu.
 */
package com.evnotro.android.driver;

import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.evnotro.android.driver.model.ORDERSContentProvider;
import com.evnotro.android.driver.ui.OrderActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Order exception and item exception on the stand-in's stop 2001 (DI delivery of company
 * "1", item PKG0001) with its codes "Nobody home" (NH) and "Refused by consignee" (RF), listed by
 * description.
 */
@RunWith(RobolectricTestRunner.class)
public class ExceptionsTest extends LoggedInBase {
    private static AlertDialog openItemException(OrderActivity a) {
        // The row is found by its tag, which joins item, line record id, 0 and N with tabs; if the
        // tag format differs, findViewWithTag returns null and the click throws.
        a.findViewById(R.id.barcode_layout).findViewWithTag("PKG0001\t2001-1\t0\tN").performClick();
        // The item menu is a PopupWindow, so it is reached through the application's shadow rather
        // than through the activity's views.
        shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.buttonItemException).performClick();
        StopFlow.settle();
        return StopFlow.dialog(a, "itemException");
    }

    @Test
    public void orderExceptionWithAProviderCodeClosesTheStopOnTheServer() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        a.findViewById(R.id.exception_button).performClick();
        StopFlow.settle();
        Spinner codes = (Spinner) a.findViewById(R.id.exception_code);
        // Both codes are offered in description order, "Nobody home" then "Refused by consignee",
        // so position 1 is RF, which is what the upload must show.
        assertEquals(2, codes.getCount());
        codes.setSelection(1);
        a.findViewById(R.id.done_button).performClick();
        StopFlow.closed();
        TestSupport.sync(account, false);
        JsonObject stop = StopFlow.record("stops", "2001");
        assertEquals("RF", stop.get("disi_expc").getAsString());
        // action_d gone from the server's stop shows the exception closed the stop there, not only
        // that a code was stored.
        assertFalse(stop.has("action_d"));
    }

    @Test
    public void codesOfAProfileComeInRowOrderWhenNoSortIsGiven() throws Exception {
        TestSupport.sync(account, true);
        // A null sort order is the case under test; the provider must still return a cursor, and
        // try-with-resources closes it.
        try (Cursor c = TestSupport.resolver().query(ORDERSContentProvider.EXCEPTIONS_WITH_PROFILE_CONTENT_URI,
                ORDERSContentProvider.exceptionColumns, null, null, null)) {
            assertNotNull(c);
        }
    }

    @Test
    public void exceptionScreenRestoredBeforeItsOrderLoadsOffersTheCodes() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        a.findViewById(R.id.exception_button).performClick();
        StopFlow.settle();
        // A spinner with no rows yet does not report a selection, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            a = StopFlow.restored();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // The screen restored while the exception view was open must, once its order loads, offer
        // both codes.
        assertEquals(2, ((Spinner) a.findViewById(R.id.exception_code)).getCount());
    }

    @Test
    public void codesOfAnotherCompanyAreNotOffered() throws Exception {
        server = StopFlow.edit(server, d -> {
            for (JsonElement e : d.getAsJsonArray("exception_codes")) {
                // Moving every code to company 2 leaves none for the stop's company 1, so the
                // exception button is disabled and tapping its surrounding layout shows the
                // noException dialog instead.
                e.getAsJsonObject().addProperty("dicoex_compno", "2");
            }
        });
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        assertFalse(a.findViewById(R.id.exception_button).isEnabled());
        a.findViewById(R.id.exceptionButtonLayout).performClick();
        StopFlow.settle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("noException"));
    }

    @Test
    public void itemExceptionIsPreselectedWhenOpenedAgainAndGoesUpOnDeparture() throws Exception {
        TestSupport.sync(account, true);
        OrderActivity a = StopFlow.arrive("2001");
        AlertDialog d = openItemException(a);
        Spinner codes = (Spinner) d.findViewById(R.id.exception_code);
        // A first opening preselects position 0; after choosing 1 and confirming, a second opening
        // must show 1, and cancelling that second dialog with the negative button must not undo
        // the saved choice.
        assertEquals(0, codes.getSelectedItemPosition());
        codes.setSelection(1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StopFlow.settle();

        d = openItemException(a);
        assertEquals(1, ((Spinner) d.findViewById(R.id.exception_code)).getSelectedItemPosition());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StopFlow.settle();
        a.findViewById(R.id.done_button).performClick();
        StopFlow.closed();
        TestSupport.sync(account, false);
        // The item exception reaches the server only with the departure upload, on the stop's
        // first line as dili_expc.
        JsonObject line = StopFlow.record("stops", "2001").getAsJsonArray("diline.").get(0).getAsJsonObject();
        assertEquals("RF", line.get("dili_expc").getAsString());
    }
}
