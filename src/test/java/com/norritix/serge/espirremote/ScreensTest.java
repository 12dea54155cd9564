/*
 * Robolectric tests of the main activity's menu actions and window state: adding, renaming, moving
 * and deleting tabs, restarting after confirmation or not restarting after cancel, the About page,
 * full screen left by double tap, keeping the screen on, exit, and the expiry check. Each test
 * starts the activity through the inherited start, drives dialogs obtained from latestDialog, and
 * reads results back from shared preferences, window flags and Robolectric shadows. Delayed work
 * is run by advancing the main looper. A test that builds a new activity first destroys the
 * controller and calls reset.
 */
package com.norritix.serge.espirremote;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dialogs.AppHelper;

/** Tabs configuration, About, full screen, exit and the expiry check. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends TestSupport {

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running any task posted for a
        // time within that span, such as the delayed restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String tabRows(MainActivity activity) {
        // A comma-separated list of tab indices; for example, it reads "0,1" after one tab is
        // added to the default one.
        return AppHelper.getStringPref(activity, "TAB_ROW_POINTER_STRING");
    }

    /** A view of one tab row in the tabs dialog: child 0 holds the move buttons, child 2 the tab's button. */
    private static View rowView(Dialog tabs, int row, int child, int id) {
        ViewGroup rows = tabs.findViewById(R.id.layoutSetElement);
        // The row index selects a child of the dialog's list, and the child index then selects a
        // part of that row.
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(child).findViewById(id);
    }

    private static void doubleTap(View page) {
        long t = SystemClock.uptimeMillis();
        // Both taps land at the same point: the horizontal centre, two pixels above the bottom
        // edge.
        float x = page.getWidth() / 2f, y = page.getHeight() - 2;
        // There are two down/up pairs 100 ms apart, and each press lasts 50 ms, so the view
        // receives a quick double tap.
        for (long down : new long[] {t, t + 100}) {
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static int windowFlags(MainActivity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void tabsConfigurationAddsANamedTabWithItsPresetAndRestarts() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tab_configuration));
        Dialog tabs = TestSupport.latestDialog();
        tabs.findViewById(R.id.buttonPlus).performClick();
        // Adding a tab appends index 1 to the list.
        assertEquals("0,1", tabRows(activity));

        // Row 1 is the new tab, and pressing its button opens the edit dialog.
        rowView(tabs, 1, 2, R.id.buttonMain).performClick();
        AlertDialog edit = (AlertDialog) TestSupport.latestDialog();
        ((EditText) edit.findViewById(R.id.editTitle)).setText("TV ROOM");
        ((RadioGroup) edit.findViewById(R.id.radio)).getChildAt(1).performClick();
        edit.getButton(BUTTON_POSITIVE).performClick();
        // The list button shows the new name as soon as the edit is confirmed, before any restart.
        assertEquals("TV ROOM", ((Button) rowView(tabs, 1, 2, R.id.buttonMain)).getText().toString());

        ((AlertDialog) tabs).getButton(BUTTON_POSITIVE).performClick();
        // Runs the delayed work scheduled by confirming the dialog, so the restart intent is
        // started and the activity finishes.
        idle(3);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        TestSupport.reset();

        // The rebuilt activity is started with the captured restart intent.
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        MainActivity again = controller.get();
        assertEquals(2, again.viewPager.getAdapter().getCount());
        assertEquals("TV ROOM", again.viewPager.getAdapter().getPageTitle(1).toString());
        again.viewPager.setCurrentItem(1);
        idle(1);
        // After the new tab is shown, this preference holds a value from the preset chosen with
        // the second radio button.
        assertEquals("TV ON/OFF", AppHelper.getStringPref(again, "BUTTON_1_NAME0NUM0"));
    }

    @Test
    public void tabsAreMovedAndDeletedWithinTheListAndCancelDoesNotRestart() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tab_configuration));
        Dialog tabs = TestSupport.latestDialog();
        tabs.findViewById(R.id.buttonPlus).performClick();
        tabs.findViewById(R.id.buttonPlus).performClick();
        // After two additions the list is "0,1,2". Row 2 up gives "0,2,1". Row 0 up is already at
        // the top, and row 2 down is already at the bottom, so the list stays "0,2,1".
        rowView(tabs, 2, 0, R.id.buttonUP).performClick();
        rowView(tabs, 0, 0, R.id.buttonUP).performClick();
        rowView(tabs, 2, 0, R.id.buttonDOWN).performClick();
        assertEquals("0,2,1", tabRows(activity));

        // Minus asks for confirmation. Once confirmed and the looper is idled, the last entry
        // goes, so "0,2,1" becomes "0,2".
        tabs.findViewById(R.id.buttonMinus).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0,2", tabRows(activity));
        // The dialog's rows are rebuilt to match the stored list.
        assertEquals(2, ((ViewGroup) tabs.findViewById(R.id.layoutSetElement)).getChildCount());

        // Cancelling keeps the edits in preferences but schedules no restart, even after three
        // seconds.
        tabs.cancel();
        idle(3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        // The About dialog's custom content area holds the WebView as its first child.
        ViewGroup custom = TestSupport.latestDialog().findViewById(androidx.appcompat.R.id.custom);
        WebView about = (WebView) ((ViewGroup) custom).getChildAt(0);
        // Checks the HTML that was passed to loadDataWithBaseURL.
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains(
                "ESP32 IR Remote version 1.0: remote control of ESP32 IR Remote Board boards"));
    }

    @Test
    public void fullScreenFromTheMenuLeftByDoubleTapAndScreenKeptOn() {
        // Written before start so that the keep-screen-on flag is applied when the activity is
        // created.
        AppHelper.setIntPref(RuntimeEnvironment.getApplication(), "KEEP_AWAKE", 1);
        MainActivity activity = start();
        assertTrue((windowFlags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fullscreen));
        assertEquals(View.GONE, activity.toolbar.getVisibility());
        assertEquals(View.GONE, activity.tabLayout.getVisibility());
        assertTrue((windowFlags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // The first fragment's view is the page that receives the double tap.
        doubleTap(activity.getSupportFragmentManager().getFragments().get(0).getView());
        // The double tap leaves full screen: the toolbar comes back and the full-screen window
        // flag is cleared.
        assertFalse(activity.fullScreen);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        assertEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void doubleTapSwitchedOffDoesNothingAndTheScreenMayDim() {
        // A value of 0 switches double-tap handling off.
        AppHelper.setIntPref(RuntimeEnvironment.getApplication(), "DOUBLE_CLICK", 0);
        MainActivity activity = start();
        doubleTap(activity.getSupportFragmentManager().getFragments().get(0).getView());
        assertFalse(activity.fullScreen);
        assertEquals(View.VISIBLE, activity.toolbar.getVisibility());
        // This test writes no KEEP_AWAKE value, and the keep-screen-on flag is clear.
        assertEquals(0, windowFlags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void exitClosesTheApp() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit));
        assertTrue(activity.isFinishing());
    }

    /** AppHelper is instrumented so that its clock is Robolectric's; its date is 2028-01-01 00:00 UTC. */
    @Test
    @Config(instrumentedPackages = "app.dialogs")
    public void theAppClosesFromTheExpiryDateOn() {
        long expiry = java.time.Instant.parse("2028-01-01T00:00:00Z").toEpochMilli();
        // One minute before the expiry instant the activity stays open. At exactly that instant it
        // finishes, so the check includes the boundary moment.
        SystemClock.setCurrentTimeMillis(expiry - 60_000);
        assertFalse(start().isFinishing());
        controller.pause().stop().destroy();
        TestSupport.reset();

        SystemClock.setCurrentTimeMillis(expiry);
        assertTrue(start().isFinishing());
        // The expiry path shows this toast text as it closes.
        assertEquals("This version of the app has expired.", ShadowToast.getTextOfLatestToast());
    }
}
