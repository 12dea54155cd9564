/*
 * Robolectric tests of the main screen at start-up. One builds a fresh activity and checks that it
 * shows a single remote tab, a hidden tab strip and no board yet. The other writes preferences for
 * a second tab, then destroys and rebuilds the activity to check that the stored tabs are read
 * back at creation. The inherited controller field holds the current activity controller, and
 * TestSupport.reset runs between the teardown and the rebuild.
 */
package com.norritix.serge.espirremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.TestSupport;
import app.dialogs.AppHelper;
import app.remote.TabsController;
import firmware.updater.FirmwareUpdater;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    @Test
    public void firstStartShowsOneRemoteTabWaitingForABoard() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.latestDialog();

        assertEquals(1, activity.viewPager.getAdapter().getCount());
        // Trimming and collapsing runs of spaces means padding around or inside the rendered title
        // does not affect the match.
        assertEquals("REMOTE 1", activity.viewPager.getAdapter().getPageTitle(0).toString().trim().replaceAll(" +", " "));
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        Spinner devices = activity.findViewById(R.id.spinnerDev);
        assertEquals(FirmwareUpdater.NO_DEVICES_TEXT, devices.getSelectedItem());
        assertEquals("Waiting for connection..", ((TextView) activity.findViewById(R.id.textInfo)).getText().toString());
    }

    @Test
    public void aSecondStoredTabShowsTheTabStrip() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        String prefix = TabsController.keyPrefixes[1];
        // The stored list is read back and ",1" is appended, so the existing entries stay and a
        // second tab entry is added.
        AppHelper.setStringPref(controller.get(), prefix + "ROW_POINTER_STRING",
                AppHelper.getStringPref(controller.get(), prefix + "ROW_POINTER_STRING") + ",1");
        // A tab of another type than a remote starts without a view of its own
        AppHelper.setIntPref(controller.get(), prefix + "TYPE1NUM0", 1);
        // The activity is torn down and built again so that the changed preferences are seen by a
        // fresh start.
        controller.pause().stop().destroy();
        TestSupport.reset();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, controller.get().viewPager.getAdapter().getCount());
        assertEquals(View.VISIBLE, controller.get().tabLayout.getVisibility());
        // Any title beginning with REMOTE is accepted for the added tab.
        assertTrue(controller.get().viewPager.getAdapter().getPageTitle(1).toString().startsWith("REMOTE"));
    }
}
