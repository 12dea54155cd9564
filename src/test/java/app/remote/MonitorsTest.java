package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;

import app.TestSupport;
import app.dialogs.AppHelper;
import firmware.updater.FirmwareUpdater;

/** Event, status and UDP monitors, all devices info, firmware update check. */
@RunWith(RobolectricTestRunner.class)
public class MonitorsTest extends TestSupport {
    /**
     * Type code reported by the main simulated board; the all-devices test shows that a board with
     * another code counts toward the total but not as available.
     */
    private static final String CODE = "DevCode_Frta5Gfc_REMOTE";

    /** Starts the app with board 127.0.0.6 heard and a board selected. */
    private MainActivity startWithBoard() throws Exception {
        TestSupport.startBoard("127.0.0.6", "Board6", CODE);
        MainActivity activity = start();
        // Both conditions must hold before a test goes on: the board is in the updater's list and
        // a device is selected. A slow start therefore fails here rather than later with a null
        // board.
        assertTrue(TestSupport.idleUntil(() -> board() != null && TabsController.selectedDevice != -1, 10));
        return activity;
    }

    /**
     * Linear search of the updater's devices by IP; it returns null until the board has been
     * heard, which the wait in startWithBoard depends on.
     */
    private static FirmwareUpdater.Device board() {
        for (FirmwareUpdater.Device d : MainTabFragment.mWiFiBT.devices)
            if (d.ip.equals("127.0.0.6")) return d;
        return null;
    }

    /**
     * The dialog returned is whatever TestSupport.latestDialog reports right after the call, so
     * this relies on the chosen entry opening its dialog during onOptionsItemSelected.
     */
    private Dialog menu(MainActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        return TestSupport.latestDialog();
    }

    private static WebView webView(Dialog dialog) {
        // Takes the first WebView under the dialog's decor view, for dialogs whose WebView is not
        // looked up by id here.
        return TestSupport.viewsOf(dialog.getWindow().getDecorView(), WebView.class).get(0);
    }

    private static String html(WebView w) {
        // getLastLoadData is null until loadData has been called once; mapping that to "" lets the
        // polls call contains and equals before the first load.
        return shadowOf(w).getLastLoadData() == null ? "" : shadowOf(w).getLastLoadData().data;
    }

    /** A board remembered from the last run (the prefs saved when the last tab paused). */
    private static void storeBoard(int i, String name, String ip, String code, String fw, int flash, int silent) {
        Context c = RuntimeEnvironment.getApplication();
        // DEVICES becomes i + 1 on each call, so boards must be stored in index order 0, 1, 2 for
        // the count to cover all of them.
        AppHelper.setIntPref(c, "DEVICES", i + 1);
        AppHelper.setStringPref(c, "DEVICE_NAME_" + i, name);
        AppHelper.setStringPref(c, "DEVICE_IP_" + i, ip);
        // The MAC ends in 0 followed by the index, e.g. i = 3 gives 24:6F:28:00:01:03, so each
        // stored board has its own MAC.
        AppHelper.setStringPref(c, "DEVICE_MAC_" + i, "24:6F:28:00:01:0" + i);
        AppHelper.setStringPref(c, "DEVICE_TYPE_" + i, code);
        AppHelper.setStringPref(c, "DEVICE_FVERSION_" + i, fw);
        AppHelper.setIntPref(c, "DEVICE_FLASH_" + i, flash);
        // Per the test below that stores 49, this is how many seconds ago the board was last
        // heard.
        AppHelper.setIntPref(c, "DEVICE_NO_ACTIVE_TIMER_" + i, silent);
    }

    @Test
    public void eventMonitorShowsTheActionsTheBoardReports() throws Exception {
        MainActivity activity = startWithBoard();
        WebView log = menu(activity, R.id.menu_event_monitor).findViewById(R.id.webview1);
        // The board reports the action back, and the event monitor adds it to its log.
        MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, "/ctrl?p=1");

        assertTrue(TestSupport.idleUntil(() -> html(log).contains("/ctrl?p=1"), 10));
        // Expected row: source http, the path, the parameter with > escaped as &gt;, and --- in
        // the last column.
        assertTrue(html(log), html(log).contains("<tr><td>http</td><td>/ctrl?p=1</td><td>p&gt;1</td><td>---</td></tr>"));
    }

    @Test
    public void statusMonitorShowsHeapResetsAndLastResetReason() throws Exception {
        // Written before start() so the activity already sees it when it starts.
        AppHelper.setIntPref(RuntimeEnvironment.getApplication(), "INFO_TIMER", 1);
        MainActivity activity = startWithBoard();
        FirmwareUpdater.Device board = board();
        // The info reply is shown only for a board that holds a configuration
        MainTabFragment.mWiFiBT.sendData(TabsController.selectedDevice, "save", "clear&global|name_str=Board6&save");
        // /reset restarts the board, which gives the reset count 1 and the reason SOFTWARE checked
        // below.
        MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, "/reset");
        // The monitor is opened only after configState reaches 1, so the info reply will be shown,
        // as the comment above requires.
        assertTrue(TestSupport.idleUntil(() -> board.configState == 1, 10));

        Dialog monitor = menu(activity, R.id.menu_status_monitor);
        WebView status = monitor.findViewById(R.id.webview1);
        assertTrue(TestSupport.idleUntil(() -> html(status).contains("Free Heap"), 15));
        // Free heap, reset count and last reset reason as the simulated board reports them.
        assertTrue(html(status), html(status).contains("<tr><td>179984</td><td>1</td><td>SOFTWARE</td>"));
        // The second WebView holds the board's name and IP table.
        String facts = html(monitor.findViewById(R.id.webview0));
        assertTrue(facts, facts.contains("<td>Board6</td><td>127.0.0.6</td>"));
    }

    @Test
    public void udpMonitorShowsTheDatagramsReceived() throws Exception {
        MainActivity activity = startWithBoard();
        WebView log = webView(menu(activity, R.id.menu_udp_monitor));
        // Snapshot taken before any new datagram, so the wait below needs the log to change at
        // least once.
        String before = html(log);

        assertTrue(TestSupport.idleUntil(() -> !html(log).equals(before), 5));
        // Each line is the sender's IP followed by the datagram body, with & escaped as &amp;.
        assertTrue(html(log), html(log).contains("127.0.0.6 mac=24:6F:28:00:00:06&amp;name=Board6&amp;type=" + CODE));
    }

    @Test
    public void allDevicesInfoCountsBoardsOfAnotherCodeInTheTotalOnly() throws Exception {
        MainActivity activity = startWithBoard();
        TestSupport.startBoard("127.0.0.7", "Other7", "DevCode_Other");
        assertTrue(TestSupport.idleUntil(() -> MainTabFragment.mWiFiBT.devices.size() == 2, 10));

        String info = html(webView(menu(activity, R.id.menu_devices_info)));
        // Two boards are heard, but only the one reporting CODE counts as available.
        assertTrue(info, info.startsWith("<p>2 total device(s) found and 1 device(s) available</p>"));
        // The Board6 row also carries its firmware version 1.0; the Other7 row is checked without
        // a version.
        assertTrue(info, info.contains("<td>Board6</td><td>127.0.0.6</td><td>24:6F:28:00:00:06</td><td>" + CODE + "</td><td>1.0</td>"));
        assertTrue(info, info.contains("<td>Other7</td><td>127.0.0.7</td><td>24:6F:28:00:00:07</td><td>DevCode_Other</td>"));
    }

    @Test
    public void updButtonUpdatesOlderBoardsAndBlocksASizeWhoseUploadFailed() throws Exception {
        // Looks recently heard (silent 0) with older firmware and an 8 MB flash, but no upload to
        // it can succeed.
        storeBoard(0, "Gone", "127.0.0.7", CODE, "1.0", 8, 0);  // no board serves there any more
        MainActivity activity = startWithBoard();
        FirmwareUpdater.Device board = board();
        Context c = activity;

        activity.findViewById(R.id.buttonUPD).performClick();
        // Success means the live board reached 2.0 while the failed upload to the stale 8 MB board
        // blocked that size.
        assertTrue(TestSupport.idleUntil(() -> board.firmwareVersion.equals("2.0")
                && AppHelper.getIntPref(c, "BLOCKED_UPDATE_8MB") == 1, 15));
        // Only the size whose upload failed is blocked.
        assertEquals(0, AppHelper.getIntPref(c, "BLOCKED_UPDATE_4MB"));

        // Once the boards' restart window is over, the blocked size is not sent again
        Arrays.fill(MainTabFragment.mWiFiBT.versionTimers, 0);
        activity.findViewById(R.id.buttonUPD).performClick();
        // The live board is now current and the remaining older board has a blocked size, so
        // nothing is sent.
        assertEquals("No firmware update needed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyBoardsHeardLatelyWithAnOlderVersionAreUpdated() throws Exception {
        // Compared as text, "10.0" would sort below "2.0"; the expected toast shows it is treated
        // as newer.
        storeBoard(0, "Newer", "127.0.0.7", CODE, "10.0", 4, 0);  // newer than 2.0, though not as text
        // "2" counts as equal to 2.0, so it is not older.
        storeBoard(1, "Same", "127.0.0.7", CODE, "2", 4, 0);
        storeBoard(2, "Other", "127.0.0.7", "DevCode_Other", "1.0", 4, 0);
        storeBoard(3, "Silent", "127.0.0.7", CODE, "1.0", 4, 49);  // not heard for 49 s
        MainActivity activity = start();

        // Only entries 0 and 1 are listed: the board with another code and the one silent for 49 s
        // are left out.
        assertTrue(TestSupport.idleUntil(() -> MainTabFragment.mWiFiBT.deviceIndexes.equals(Arrays.asList(0, 1)), 5));
        activity.findViewById(R.id.buttonUPD).performClick();
        // Neither listed board is older than 2.0, so no update is needed.
        assertEquals("No firmware update needed", ShadowToast.getTextOfLatestToast());
    }
}
