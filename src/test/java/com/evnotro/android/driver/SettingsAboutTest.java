/*
 * Covers the settings screen, the backup agent and the about screen. setUp grants every permission
 * and logs an account in. fromMenu builds the order list, clicks a menu item and returns the
 * intent that click started, and each test checks that intent and then builds the target activity
 * from it. The settings test watches two side effects of preference writes, the scanner service
 * restart and BackupManager's data-changed count. The backup test wraps EvnotroBackupAgentHelper
 * to record which preferences file a restore resolves.
 */
package com.evnotro.android.driver;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnotro.android.common.barcode.BluetoothService;
import com.evnotro.android.driver.ui.AboutActivity;
import com.evnotro.android.driver.ui.DriverPreference;
import com.evnotro.android.driver.ui.OrderListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Preferences, the backup agent and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAboutTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.grantAll();
        TestSupport.loggedIn();
    }

    /** Picks a menu item on the order list and returns the screen it opens. */
    private static Intent fromMenu(int item) {
        Activity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // Idling lets the work posted during setup finish before the click, so the next started
        // activity is the one the click opened.
        ShadowLooper.idleMainLooper();
        shadowOf(list).clickMenuItem(item);
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void scannerChangeRestartsTheScannerAndEveryChangeAsksForABackup() {
        Intent open = fromMenu(R.id.item_settings);
        assertEquals(DriverPreference.class.getName(), open.getComponent().getClassName());
        DriverPreference settings = Robolectric.buildActivity(DriverPreference.class, open).setup().get();
        assertTrue(settings.findPreference("scannerSelection") != null);
        // Drains the services started earlier, during login or setup, so the null check below sees
        // only what a preference change starts.
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) {
            // earlier starts
        }
        BackupManager backup = new BackupManager(TestSupport.app());
        // The count is taken as a baseline because earlier steps may already have reported
        // changes, and each commit below must add exactly one.
        int changes = shadowOf(backup).getDataChangedCount();

        // navType is not the scanner key, so this write must start no service but still add one
        // backup request.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("navType", "maps").commit();
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        assertEquals(changes + 1, shadowOf(backup).getDataChangedCount());

        // A change to scannerSelection starts BluetoothService again, carrying the new value as an
        // extra.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("scannerSelection", "").commit();
        Intent scanner = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), scanner.getComponent().getClassName());
        assertEquals("", scanner.getStringExtra("scannerSelection"));
        assertEquals(changes + 2, shadowOf(backup).getDataChangedCount());
    }

    @Test
    public void backupAgentRestoresThePreferencesUnderTheManifestKey() throws Exception {
        // Confirms that the manifest names this class as the app's backupAgentName.
        assertEquals(EvnotroBackupAgentHelper.class.getName(), TestSupport.app().getApplicationInfo().backupAgentName);
        List<String> written = new ArrayList<>();
        // The subclass records each preferences file name the helper resolves, so the test learns
        // which file a restore targets without reading the file.
        EvnotroBackupAgentHelper agent = BackupAgentController.of(new EvnotroBackupAgentHelper() {
            @Override
            public File getSharedPreferencesPath(String name) {
                written.add(name);
                return super.getSharedPreferencesPath(name);
            }
        }).create().get();
        String prefs = PreferenceManager.getDefaultSharedPreferencesName(TestSupport.app());

        // The entity key is the driver_preferences: prefix plus the default preferences name, and
        // the body is empty JSON. App version 1 and a temporary state file complete the call.
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("driver_preferences:" + prefs, "{}")).build(),
                1, ParcelFileDescriptor.open(File.createTempFile("backup", ".state"), ParcelFileDescriptor.MODE_READ_WRITE));

        // Exactly one file must have been resolved, and it must be the default preferences file.
        assertEquals("[" + prefs + "]", written.toString());
    }

    @Test
    public void aboutShowsPrivacyLinkVersionAndProjects() {
        Intent open = fromMenu(R.id.item_about);
        assertEquals(AboutActivity.class.getName(), open.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
        TextView privacy = (TextView) about.findViewById(R.id.privacy);
        assertEquals("See our privacy policy.", privacy.getText().toString());
        // The privacy text must carry a URLSpan, and the first span's target is checked.
        URLSpan[] links = ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class);
        assertEquals("https://www.example.com/privacy", links[0].getURL());
        // Each entry of greets_projects must appear as one TextView child of the projects layout,
        // in the same order.
        String[] projects = about.getResources().getStringArray(R.array.greets_projects);
        LinearLayout list = (LinearLayout) about.findViewById(R.id.projects);
        assertEquals(projects.length, list.getChildCount());
        for (int i = 0; i < projects.length; i++) {
            assertEquals(projects[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }
}
