/*
 * Drives the remote tab end to end. Simulated boards from TestSupport are started, MainActivity
 * runs under Robolectric, and the tests click the shown controls and then read over HTTP what the
 * board did. sent() counts actions in the board's event log, appending every read to boardLog so a
 * count never drops once seen. until() polls with a 15 limit, and settle() idles for a fixed while
 * so late replies can arrive. Layout state lives in preferences (the row order under ROWS) and in
 * static fields of TabsController and MainTabFragment, which the restart test resets by hand. The
 * local startBoard also posts a configuration, so the app finds a preset layout on the board.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import app.TestSupport;
import app.dialogs.AppHelper;
import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;
import firmware.updater.FirmwareUpdater;

/** Finding boards, the remote tab's controls, and editing a remote. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTabTest extends TestSupport {
    private static final String IP = "127.0.0.2";
    private static final String CODE = "DevCode_Frta5Gfc_REMOTE";
    /**
     * Preference key holding remote 0's row order as a comma list, e.g. "0,2,1".
     */
    private static final String ROWS = "BUTTON_0_ROW_POINTER_STRING";
    /**
     * Grows with each sent() call, so counts include lines from every earlier read in the same
     * test.
     */
    private final StringBuilder boardLog = new StringBuilder();

    @Test
    public void boardsAreToldApartAndTheChosenOneIsRememberedAcrossARestart() throws Exception {
        TestSupport.startBoard(IP, "Remote A", CODE);
        TestSupport.startBoard("127.0.0.3", "Other B", "DevCode_Other");
        MainActivity activity = start();
        // Both boards must be heard and a device selected before the checks below.
        assertTrue(until(() -> MainTabFragment.mWiFiBT.devices.size() == 2 && TabsController.selectedDevice != -1));
        // Only the board reporting CODE is listed; Other B is heard but left out.
        assertEquals(1, MainTabFragment.mWiFiBT.deviceIndexes.size());
        Spinner spinner = activity.findViewById(R.id.spinnerDev);
        // The tab's start timer fills the spinner within half a second of the board's arrival
        assertTrue(until(() -> "Remote A".equals(spinner.getSelectedItem())));
        // The spinner shows only the listed board.
        assertEquals(1, spinner.getCount());
        // Kept so the restored selection can be matched after the restart.
        String mac = MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).mac;

        // A restart: the process's static choice is gone, the prefs saved at pause are not
        controller.pause().stop().destroy();
        // The selected board's MAC was saved to DEVICE_MAC while pausing.
        assertEquals(mac, AppHelper.getStringPref(activity, "DEVICE_MAC"));
        // Clears the static selection so the new activity must restore it the way a fresh process
        // would.
        TabsController.selectedDevice = TabsController.previousDevice = TabsController.lastTab = -1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        FirmwareUpdater updater = MainTabFragment.mWiFiBT;
        // Checked right after setup without waiting: both boards are listed, and the selection
        // again points at the remembered MAC and its IP.
        assertEquals(2, updater.devices.size());
        assertEquals(mac, updater.devices.get(TabsController.selectedDevice).mac);
        assertEquals(IP, updater.devices.get(TabsController.selectedDevice).ip);
        Spinner restored = controller.get().findViewById(R.id.spinnerDev);
        assertTrue(until(() -> "Remote A".equals(restored.getSelectedItem())));
    }

    @Test
    public void theBoardsPresetLayoutShowsAndEachControlSendsItsAction() throws Exception {
        startBoard("global|config_hide=1");
        MainActivity activity = start();
        // Waits for the preset layout from the posted configuration to be built.
        assertTrue(until(() -> named(activity, "TV CH").size() == 1));
        // The preset layout builds eight rows.
        assertEquals(8, ((ViewGroup) activity.findViewById(R.id.layoutSetElement)).getChildCount());
        assertEquals(1, named(activity, "DOWN").size());

        named(activity, "TV 1").get(0).performClick();
        assertTrue(until(() -> sent("/ctrl?ir=1") == 1));

        // The label's grandparent is the element's container, which holds the value text and the
        // plus and minus buttons.
        View channel = (View) named(activity, "TV CH").get(0).getParent().getParent();
        TextView value = channel.findViewById(R.id.text0);
        assertEquals("5", value.getText().toString());
        Button plus = find(channel, "+"), minus = find(channel, "-");
        plus.performClick();
        plus.performClick();
        minus.performClick();
        // Starting from 5, two plus clicks and one minus give 5 + 1 + 1 - 1 = 6.
        assertEquals("6", value.getText().toString());
        named(activity, "TV CH").get(0).performClick();
        // The action sent ends in |6, the value shown after the steps.
        assertTrue(until(() -> sent("/ctrl?c=5|6") == 1));

        // A confirmed action goes out only after YES
        TabsController tab = MainTabFragment.mMonitorTab;
        View tv2 = (View) named(activity, "TV 2").get(0).getParent().getParent();
        // elementRow and elementColumn must address TV 2's element before applyElementAction is
        // called.
        tab.elementRow = 1;
        tab.elementColumn = 1;
        TabsController.applyElementAction(tab, (LinearLayout) tv2, 0, 0, true, 1);
        AlertDialog sure = (AlertDialog) TestSupport.latestDialog();
        assertEquals("Are you sure?", ((TextView) sure.findViewById(android.R.id.message)).getText().toString());
        // NO sends nothing; the action is then requested again and confirmed with YES.
        sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TabsController.applyElementAction(tab, (LinearLayout) tv2, 0, 0, true, 1);
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> sent("/ctrl?ir=2") == 1));
        // After the extra idle time the count is still 1: NO sent nothing and YES sent exactly
        // once.
        settle();
        assertEquals(1, sent("/ctrl?ir=2"));

        // A tab switch: the paused tab drops the updater and the next one restores the board from the prefs
        controller.pause().resume();
        // The preset layout is still shown after the pause and resume.
        assertEquals(1, named(activity, "TV CH").size());
    }

    @Test
    public void editModeChangesRowsAndAnEditedElementSendsItsActionsAndThePageReachesTheBoard() throws Exception {
        // config_hide=0 plus two action lists, each with two entries, that the edit dialog later
        // offers.
        startBoard("global|config_hide=0&seq|ir_str=TV0,TV1&seq|c_str=Mode,Bright");
        MainActivity activity = start();
        assertTrue(until(() -> named(activity, "pin: 5 toggle").size() == 1));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_mode));
        idle();
        View editBar = activity.findViewById(R.id.layoutEditBelow);
        // Edit mode shows the bar of row controls.
        assertEquals(View.VISIBLE, editBar.getVisibility());
        ViewGroup rows = activity.findViewById(R.id.layoutSetElement);

        // The bar's plus adds a row, so the order grows from "0,1" to "0,1,2".
        editBar.findViewById(R.id.buttonPlus).performClick();
        assertEquals("0,1,2", AppHelper.getStringPref(activity, ROWS));
        // A row's own plus adds another Key button, giving two.
        rows.getChildAt(4).findViewById(R.id.buttonPlus).performClick();
        assertEquals(2, named(activity, "Key").size());
        // UP swaps that row with the one above it: "0,1,2" becomes "0,2,1".
        rows.getChildAt(4).findViewById(R.id.buttonUP).performClick();
        assertEquals("0,2,1", AppHelper.getStringPref(activity, ROWS));
        // The first row cannot go up, nor the last one down
        rows.getChildAt(0).findViewById(R.id.buttonUP).performClick();
        rows.getChildAt(4).findViewById(R.id.buttonDOWN).performClick();
        assertEquals("0,2,1", AppHelper.getStringPref(activity, ROWS));
        // The first row's minus deletes it once YES is pressed: "0,2,1" becomes "2,1".
        rows.getChildAt(0).findViewById(R.id.buttonMinus).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2,1", AppHelper.getStringPref(activity, ROWS));
        // The bar's minus removes the last row: "2,1" becomes "2".
        editBar.findViewById(R.id.buttonMinus).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2", AppHelper.getStringPref(activity, ROWS));
        assertEquals(2, rows.getChildCount());

        // Edit the second new button: a switch with actions from the board's lists
        named(activity, "Key").get(1).performClick();
        // Choosing the switch type replaces the dialog, so latestDialog is read again.
        TestSupport.latestDialog().findViewById(R.id.radioSwitch).performClick();
        AlertDialog edit = (AlertDialog) TestSupport.latestDialog();
        Spinner on = edit.findViewById(R.id.spinner00);
        // Four entries: two ir and two c actions from the board's lists.
        assertTrue(until(() -> on.getCount() == 4));
        settle(); // every list reply re-selects the stored actions
        assertEquals("c: Bright", on.getItemAtPosition(3));
        // Position 3 is "c: Bright", the second c entry, which sends /ctrl?c=1; position 0 of the
        // off spinner is the first ir entry, which sends /ctrl?ir=0.
        on.setSelection(3);
        ((Spinner) edit.findViewById(R.id.spinner01)).setSelection(0);
        ((EditText) edit.findViewById(R.id.editTitle)).setText("Lamp");
        edit.findViewById(R.id.buttonColor0).performClick();
        AlertDialog picker = (AlertDialog) TestSupport.latestDialog();
        // First cell of the picker's first row; its colour is read before the click so the switch
        // can be compared against it.
        View cell = ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.layoutColorPicker)).getChildAt(0)).getChildAt(0);
        int color = ((ColorDrawable) cell.getBackground()).getColor();
        cell.performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.buttonUpper0).performClick();
        idle();
        // buttonUpper0 leaves edit mode and hides the bar.
        assertEquals(View.GONE, editBar.getVisibility());

        Switch lamp = (Switch) named(activity, "Lamp").get(0);
        assertEquals(color, ((ColorDrawable) lamp.getBackground()).getColor());
        // The first click sends the on action and the second sends the off action.
        lamp.performClick();
        assertTrue(until(() -> sent("/ctrl?c=1") == 1));
        lamp.performClick();
        assertTrue(until(() -> sent("/ctrl?ir=0") == 1));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_mode));
        idle();
        // In edit mode, buttonUpper1 sends the page to the board, where it is read back from "/".
        activity.findViewById(R.id.buttonUpper1).performClick();
        assertTrue(until(() -> board("/", null).contains("Lamp</span>")));
        // The saved page calls Ctrl with the on and off actions in that order.
        assertTrue(board("/", null).contains("Ctrl('/ctrl?c=1'):Ctrl('/ctrl?ir=0')"));
    }

    @Test
    public void aUserLayoutLoadsRowsThatLeaveOutTheirLastFields() {
        // The user layout 4 as a tab's saved configuration holds it: a stepper with a minimum but no
        // maximum or step, a switch without a parameter, and a button with no colour or action
        AppHelper.setStringPref(RuntimeEnvironment.getApplication(), "CONF1_DATA_TAB4", String.join("\t",
                "Mine\f0,1,2", "0\fLevel\f0\f\f/ctrl?c=5\f_p_\f0\f7\f1", "1\fLamp\f0\f\f/ctrl?c=1\f_sw_\f/ctrl?c=0", "2\fKey\f0\f\f"));
        // Selects user layout 4 as remote 0's default, so its saved rows are loaded at start.
        AppHelper.setIntPref(RuntimeEnvironment.getApplication(), "BUTTON_0_DEFAULT", 4);
        MainActivity activity = start();
        assertEquals("0,1,2", AppHelper.getStringPref(activity, ROWS));
        // Missing trailing fields leave the fields before them intact: Level keeps its parameter 7
        // and its minimum 1.
        assertEquals("7", AppHelper.getStringPref(activity, "BUTTON_0_PARAM0NUM0"));
        assertEquals(1, AppHelper.getIntPref(activity, "BUTTON_0_PARAM_MIN0NUM0"));
        assertEquals("/ctrl?c=0", AppHelper.getStringPref(activity, "BUTTON_0_ACTION_OFF1NUM0"));
        assertEquals("Key", AppHelper.getStringPref(activity, "BUTTON_0_NAME2NUM0"));
    }

    /** A board that already holds a configuration, saved as Esp32SettingsDialog sends it. */
    private static void startBoard(String settings) throws Exception {
        TestSupport.startBoard(IP, "Remote A", CODE);
        // Retries until the board's server answers: at most 52 attempts 100 ms apart, after which
        // the last failure is rethrown.
        for (int i = 0; ; i++) {
            try {
                board("/save", "clear&" + settings + "&save");
                return;
            } catch (RuntimeException e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * GET when body is null, otherwise a POST of the body as UTF-8. Returns the response text.
     * Every IOException, including an error status from getInputStream, becomes a RuntimeException
     * so startBoard's retry can catch it.
     */
    private static String board(String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + IP + path).openConnection();
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** How often the board has carried out the action (its event log, read with /ctrl?event=0). */
    private int sent(String action) {
        boardLog.append(board("/ctrl?event=0", null));
        // Pattern.quote makes the ? in actions literal, and limit -1 keeps trailing empties, so
        // pieces minus 1 equals the number of matches. For example, "x@/ctrl?ir=1@y@/ctrl?ir=1@"
        // gives "x", "y" and "", so 2.
        return boardLog.toString().split("@" + Pattern.quote(action) + "@", -1).length - 1;
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        return TestSupport.idleUntil(condition, 15);
    }

    private static void settle() throws InterruptedException {
        // The condition never holds, so this always waits the full 2, letting late replies arrive;
        // the result is ignored.
        TestSupport.idleUntil(() -> false, 2);
    }

    private static void idle() {
        // Runs the main-looper tasks already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown buttons and switches of the remote with this text. */
    private static List<TextView> named(MainActivity activity, String text) {
        List<TextView> out = new ArrayList<>();
        collect(activity.findViewById(R.id.layoutSetElement), text, out);
        return out;
    }

    private static void collect(View v, String text, List<TextView> out) {
        // Skips any subtree that is GONE or INVISIBLE, so hidden controls never match; text must
        // match exactly.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    private static Button find(View root, String text) {
        List<TextView> out = new ArrayList<>();
        collect(root, text, out);
        // The first match is cast to Button; no match throws.
        return (Button) out.get(0);
    }
}
