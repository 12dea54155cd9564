/*
 * Drives MainActivity's options dialog under Robolectric and checks what its buttons write to the
 * default shared preferences, then calls AppHelper's preference, parsing and array helpers
 * directly. openOptions starts the activity and opens the dialog from the menu. click and press
 * each run the main looper after a click, so the dialog that click opened or left behind is the
 * latest one when the next assertion reads it. The inherited tearDown closes the activity and
 * clears static state such as AppHelper.noAnswerCount after every test.
 */
package app.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends TestSupport {
    private MainActivity activity;
    private Dialog options;

    /**
     * Assigns the inherited controller so tearDown closes this activity; options is whichever
     * dialog the menu item left as latest once the looper has run.
     */
    private void openOptions() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_options));
        options = TestSupport.latestDialog();
    }

    /**
     * Clicks a view inside the options dialog and returns the dialog that the click opened, after
     * idling the main looper so posted work has shown it.
     */
    private Dialog click(int id) {
        options.findViewById(id).performClick();
        return TestSupport.latestDialog();
    }

    /**
     * Checks that the key exists at all, whatever its value, so a reset button must remove the key
     * rather than write 0 to it.
     */
    private boolean has(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).contains(key);
    }

    /**
     * Runs the looper after the button press so that any dialog opened in reaction is shown before
     * the caller reads it.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        TestSupport.latestDialog();
    }

    @Test
    public void checkBoxAndColoursAreSavedAndTheAppRestarts() {
        openOptions();
        options.findViewById(R.id.check2).performClick();
        // The picker takes a hex text in edit0 and OK stores it as an int: "FF2419" becomes
        // 0xFF2419 under BACKGROUND_COLOR0.
        Dialog picker = click(R.id.buttonColor0);
        ((EditText) picker.findViewById(R.id.edit0)).setText("FF2419");
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0xFF2419, AppHelper.getIntPref(activity, "BACKGROUND_COLOR0"));

        picker = click(R.id.buttonColor2);
        ViewGroup cells = picker.findViewById(R.id.layoutColorPicker);
        // The colour cells go round the whole hue circle: the last of them is red again
        assertEquals("320\nff9999", ((Button) ((ViewGroup) cells.getChildAt(63)).getChildAt(4)).getText().toString());
        // A cell's text is "hue\nhex"; clicking it stores the hex part, parsed in base 16, as
        // FOREGROUND_COLOR0 and closes the picker with no OK press.
        Button first = (Button) ((ViewGroup) cells.getChildAt(0)).getChildAt(0);
        first.performClick();
        int picked = Integer.parseInt(first.getText().toString().split("\n")[1], 16);
        assertEquals(picked, AppHelper.getIntPref(activity, "FOREGROUND_COLOR0"));
        assertFalse(picker.isShowing());

        // OK on the options dialog saves the check boxes (both KEEP_AWAKE and DOUBLE_CLICK read 1
        // afterwards) and shows a restart notice.
        press(options, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, AppHelper.getIntPref(activity, "KEEP_AWAKE"));
        assertEquals(1, AppHelper.getIntPref(activity, "DOUBLE_CLICK"));
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Restarting the App"));
        // The restart waits on the looper: advancing fake time by 3 seconds fires it, after which
        // a new MainActivity has been started and this one is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetButtonsAndThreeNoAnswersToggleDebugMode() {
        openOptions();
        // Both blocked-update flags are set first, so the reset button has to remove each of them.
        AppHelper.setIntPref(activity, "BLOCKED_UPDATE_4MB", 1);
        AppHelper.setIntPref(activity, "BLOCKED_UPDATE_8MB", 1);
        assertTrue(TestSupport.dialogText(click(R.id.buttonResetBlockedUpdate)).contains("Ready to update firmware"));
        assertFalse(has("BLOCKED_UPDATE_4MB") || has("BLOCKED_UPDATE_8MB"));

        // Each round opens the defaults question and answers No. The count of No answers lives in
        // AppHelper.noAnswerCount: after round 2 DEBUG_MODE is still 0, the third No sets it to
        // 128 with an ON toast, and the sixth sets it back to 0.
        for (int round = 1; round <= 6; round++) {
            press(click(R.id.buttonDefault), DialogInterface.BUTTON_NEGATIVE);
            if (round == 2) assertEquals(0, AppHelper.getIntPref(activity, "DEBUG_MODE"));
            if (round == 3) {
                assertEquals(128, AppHelper.getIntPref(activity, "DEBUG_MODE"));
                assertEquals("Debug mode is ON", ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals(0, AppHelper.getIntPref(activity, "DEBUG_MODE"));
        assertEquals("Debug mode is OFF", ShadowToast.getTextOfLatestToast());

        String rows = "CONF1_ROW_POINTER_STRING";
        AppHelper.setStringPref(activity, rows, "0,1,2,3,4");
        // Yes on the default-configuration question removes configuration 1's row list and closes
        // the options dialog as well.
        press(click(R.id.buttonDefaultConfig), DialogInterface.BUTTON_POSITIVE);
        assertFalse(has(rows));
        assertFalse(options.isShowing());

        AppHelper.setStringPref(activity, "DEVICE_MAC", "aa:bb");
        // Yes on the general defaults question removes stored settings such as DEVICE_MAC and then
        // restarts the app.
        press(click(R.id.buttonDefault), DialogInterface.BUTTON_POSITIVE);
        assertFalse(has("DEVICE_MAC"));
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Restarting the App"));
    }

    @Test
    public void loaderFileIsWrittenToTheChosenDocument() throws Exception {
        openOptions();
        options.findViewById(R.id.buttonLoader_ir).performClick();
        // Request 46 asks the system to create a document. The test plays the picker itself by
        // calling onActivityResult with a content Uri whose output stream is a
        // ByteArrayOutputStream, so the written bytes can be compared with the asset.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(46, asked.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("ESP32_Loader.zip", asked.intent.getStringExtra(Intent.EXTRA_TITLE));

        Uri uri = Uri.parse("content://documents/ESP32_Loader.zip");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, written);
        activity.onActivityResult(46, Activity.RESULT_OK, new Intent().setData(uri));
        try (InputStream asset = activity.getAssets().open("ESP32_Loader.zip")) {
            byte[] expected = asset.readAllBytes();
            // The asset must not be empty, since two empty arrays would also compare equal.
            assertTrue(expected.length > 0);
            assertArrayEquals(expected, written.toByteArray());
        }
        assertEquals("ESP32_Loader.zip saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickHelpButtonsShowTheirTextOrTheDebugValues() throws Exception {
        openOptions();
        Dialog help = click(R.id.buttonHelp0);
        // The help text is loaded into a WebView through loadDataWithBaseURL; the shadow keeps the
        // last data it was given.
        WebView page = TestSupport.viewsOf(help.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals(activity.getString(R.string.help_option_button0), shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(TestSupport.dialogText(help).contains(activity.getString(R.string.help_quick_title)));

        // With DEBUG_MODE set to 128, the same help button shows the debug values instead of the
        // help page.
        AppHelper.setIntPref(activity, "DEBUG_MODE", 128);
        AppHelper.setStringPref(activity, "DEBUG_STRING", "last debug note");
        // A board answering: the updater counts its WEB_REQUEST and UDP_DEVICE broadcasts
        TestSupport.startBoard("127.0.0.2", "Board", "DevCode_Frta5Gfc_REMOTE");
        // The counters grow as the app receives the board's replies; the looper is run for up to
        // 15 seconds so those replies get delivered.
        assertTrue(TestSupport.idleUntil(() -> AppHelper.getIntPref(activity, "WEB_REQUEST_CNT") > 0
                && AppHelper.getIntPref(activity, "UDP_DEVICE_CNT") > 0, 15));
        String debug = TestSupport.dialogText(click(R.id.buttonHelp0));
        assertTrue(debug.contains("Debug values") && debug.contains("RUNNING_ALARM=0") && debug.contains("last debug note"));
        // For every service action, a count of at least 1 and a time shaped like dd.dd dd:dd:dd
        // must appear on consecutive lines.
        for (String action : AppHelper.serviceActions)
            assertTrue(debug, Pattern.compile(action + "_CNT: [1-9]\\d*\n" + action + "_TIME: \\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\n").matcher(debug).find());
        // In debug mode the second help button resets every count to 0 and every time and
        // DEBUG_STRING to "", then confirms this in a dialog.
        options.findViewById(R.id.buttonHelp1).performClick();
        for (String action : AppHelper.serviceActions) {
            assertEquals(0, AppHelper.getIntPref(activity, action + "_CNT"));
            assertEquals("", AppHelper.getStringPref(activity, action + "_TIME"));
        }
        assertEquals("", AppHelper.getStringPref(activity, "DEBUG_STRING"));
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Reset Debug Values"));
    }

    @Test
    public void setIntPrefReportsOnlyAChange() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(0, AppHelper.setIntPref(ctx, "RULE_KEY", 0));
        assertEquals(1, AppHelper.setIntPref(ctx, "RULE_KEY", 5));
        assertEquals(0, AppHelper.setIntPref(ctx, "RULE_KEY", 5));
        assertEquals(1, AppHelper.setIntPref(ctx, "RULE_KEY", -5));
        assertEquals(-5, AppHelper.getIntPref(ctx, "RULE_KEY"));
    }

    @Test
    public void parsersGiveTheirSentinelsAndDefaults() {
        assertEquals(42, AppHelper.parseIntOrSentinel("42"));
        assertEquals(1051842942, AppHelper.parseIntOrSentinel("4x"));
        assertEquals(1051842942, AppHelper.parseIntOrSentinel(null));
        assertEquals(2.5f, AppHelper.parseFloatSafe("2.5"), 0f);
        assertEquals(1.05184294E09F, AppHelper.parseFloatSafe("abc"), 0f);
        assertEquals(7, AppHelper.parseIntSafe("", 7));
        assertEquals(-3, AppHelper.parseIntSafe("-3", 7));
        assertEquals(0xFF2419, AppHelper.parseHexSafe("FF2419"));
        assertEquals(-1, AppHelper.parseHexSafe("-1"));
        assertEquals(0xFF00FF00, AppHelper.parseHexSafe("FF00FF00"));
        assertEquals(0, AppHelper.parseHexSafe("green"));
    }

    @Test
    public void arrayIndexIsClampedAtBothEnds() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(15, AppHelper.clampIndex(ctx, 99, R.array.text_size));
        assertEquals(0, AppHelper.clampIndex(ctx, -2, R.array.text_size));
        assertEquals(3, AppHelper.clampIndex(ctx, 3, R.array.text_size));
        assertEquals(16, AppHelper.getArrayValue(ctx, "SIZE_ABSENT", R.array.text_size, 4));
        AppHelper.setIntPref(ctx, "SIZE_KEY", 99);
        assertEquals(48, AppHelper.getArrayValue(ctx, "SIZE_KEY", R.array.text_size, 4));
        AppHelper.setIntPref(ctx, "SIZE_KEY", -1);
        assertEquals(8, AppHelper.getArrayValue(ctx, "SIZE_KEY", R.array.text_size, 4));
        AppHelper.setIntPref(ctx, "HEIGHT_KEY", 9);
        assertEquals(200, AppHelper.getArrayValue(ctx, "HEIGHT_KEY", R.array.height, 0));
    }
}
