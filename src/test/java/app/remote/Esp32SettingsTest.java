/*
 * Exercises the ESP32 settings dialog against the board process that TestSupport.startBoard runs,
 * and without a board against Esp32SettingsDialog's static values array and buildConfigString.
 * open starts a board, waits until the updater lists it, opens the dialog from the menu and waits
 * for the two configuration replies. board() queries the board over HTTP directly, so a test sees
 * what the board holds apart from what the app shows. Rows are found by their label text, and
 * table indexes by the key in column 0 of ConfigSchema.configTable; the dialog's static state is
 * cleared by TestSupport.reset between tests.
 */
package app.remote;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dialogs.AppHelper;
import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;
import firmware.updater.FirmwareUpdater;

/** ESP32 settings and IR codes, and the rules a configuration must pass before it is sent. */
@RunWith(RobolectricTestRunner.class)
public class Esp32SettingsTest extends TestSupport {
    /**
     * The device type that both the started board and openWithoutBoard's device report.
     */
    private static final String CODE = "DevCode_Frta5Gfc_REMOTE";
    private MainActivity activity;

    @Test
    public void settingsAreReadEditedSentSavedResetAndTakenFromConfigurations() throws Exception {
        // Each test uses its own loopback address, and board() queries that same address.
        String ip = "127.0.0.4";
        AlertDialog settings = open(ip);
        assertEquals("1 total device(s) found and 1 device(s) available to configure", text(settings.findViewById(R.id.textFound)));
        // A new board holds nothing: every key comes back null, shown as the default marked ***
        assertEquals(ConfigSchema.configTable.length, ((ViewGroup) settings.findViewById(R.id.layoutSetElement)).getChildCount());
        assertTrue(Arrays.stream(Esp32SettingsDialog.markers).allMatch("***"::equals));
        assertEquals("New Device", text(edit("Device Name")));

        // The priority radios pick the rows: Basic 1, Advanced 2, All 4 (bits of the table's level)
        assertEquals(View.GONE, row("Time Zone").getVisibility());
        settings.findViewById(R.id.radio1).performClick();
        assertEquals(View.VISIBLE, row("Time Zone").getVisibility());
        assertEquals(View.GONE, row("Buzzer Pin").getVisibility());
        settings.findViewById(R.id.radio2).performClick();
        assertEquals(View.VISIBLE, row("Buzzer Pin").getVisibility());

        edit("Device Name").setText("Lounge");
        // The command button opens a list of slots; slot 4 is replaced by "Reboot" and OK joins
        // all the slots with commas into the row's text.
        row("Firmware Command").findViewById(R.id.button0).performClick();
        AlertDialog list = (AlertDialog) TestSupport.latestDialog();
        ((EditText) slot(list, 4).findViewById(R.id.edit0)).setText("Reboot");
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String commands = "LED Strip Mode,LED Strip Brightness,LED Strip Color,LED Strip Speed,Reboot,Set TV Channel";
        assertEquals(commands, text(edit("Firmware Command")));

        // The send is asynchronous; after the success toast, reading the board again shows that it
        // kept the name and commands, and textMarked is now empty instead of "***".
        settings.findViewById(R.id.buttonToDevice).performClick();
        assertTrue(TestSupport.idleUntil(() -> "Save operation was successful!".equals(ShadowToast.getTextOfLatestToast()), 10));
        getConfig(settings);
        assertEquals("Lounge", text(edit("Device Name")));
        assertEquals("", text(row("Device Name").findViewById(R.id.textMarked)));
        assertEquals(commands, text(edit("Firmware Command")));

        // Refused: a pin used twice, a value out of range; the board still holds no receiver pin
        edit("IR Receiver Pin").setText("12");
        edit("Buzzer Pin").setText("12");
        settings.findViewById(R.id.buttonToDevice).performClick();
        assertTrue(message().contains("already used as IR Receiver Pin"));
        edit("Buzzer Pin").setText("");
        edit("Time Zone").setText("13");
        settings.findViewById(R.id.buttonToDevice).performClick();
        assertTrue(message().contains("Wrong value settings: 13\nmin=-12\nmax=12"));
        // Reading back after the refused sends shows that neither reached the board, since the
        // receiver pin is still empty.
        getConfig(settings);
        assertEquals("", text(edit("IR Receiver Pin")));

        // The file button asks for a description and writes <Device Name>.esp to the external
        // files directory, in the same line format that FilesTest imports.
        settings.findViewById(R.id.buttonToFile).performClick();
        AlertDialog describe = (AlertDialog) TestSupport.latestDialog();
        ((EditText) describe.findViewById(R.id.edit0)).setText("Living room");
        describe.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File esp = new File(activity.getExternalFilesDir(null), "Lounge.esp");
        assertTrue(read(esp).startsWith(AppHelper.getAppName(activity) + "&Living room&clear&global|name_str=Lounge&"));

        settings.findViewById(R.id.buttonReset).performClick();
        // After the reset command, the board's info reply contains &res>>1&.
        assertTrue(TestSupport.idleUntil(() -> board(ip, "/ctrl?info=0").contains("&res>>1&"), 10));

        // The default button lists preset configurations; choosing the IR preset fills in its name
        // and receiver pin 12.
        settings.findViewById(R.id.buttonDefault).performClick();
        pick("IR Remote Rx/Tx");
        assertEquals("IR Remote Rx/Tx", text(edit("Device Name")));
        assertEquals("12", text(edit("IR Receiver Pin")));

        // A user configuration: Edit, +, the .esp file comes back as request 41; then pick it
        AlertDialog configs = editConfigurations(settings);
        // The plus button starts document request 41, which returnDocument answers with the .esp
        // file just saved, adding "Lounge" to the list.
        configs.findViewById(R.id.buttonPlus).performClick();
        returnDocument(41, esp);
        TestSupport.latestDialog();
        assertNotNull(find(decor(configs), "Lounge"));
        configs.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pick("Lounge");
        assertEquals("Lounge", text(edit("Device Name")));

        // Edit mode removes it again
        configs = editConfigurations(settings);
        // The minus button asks for confirmation; Yes removes "Lounge" while the preset stays
        // listed.
        configs.findViewById(R.id.buttonMinus).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.latestDialog();
        assertNull(find(decor(configs), "Lounge"));
        assertNotNull(find(decor(configs), "IR Remote Rx/Tx"));
    }

    @Test
    public void irCodesAreRecordedTestedSavedAndLoadedBack() throws Exception {
        String ip = "127.0.0.5";
        AlertDialog settings = open(ip);
        // The board reports learning only once it holds a configuration: send it the IR preset
        settings.findViewById(R.id.buttonDefault).performClick();
        pick("IR Remote Rx/Tx");
        settings.findViewById(R.id.buttonToDevice).performClick();
        // selectedDevice indexes into the updater's device list; configState rises above 0 once
        // the board has taken the configuration.
        FirmwareUpdater.Device device = MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice);
        assertTrue(TestSupport.idleUntil(() -> device.configState > 0, 10));

        row("IR Command").findViewById(R.id.button0).performClick();
        AlertDialog codes = (AlertDialog) TestSupport.latestDialog();
        assertEquals("TV2", text(slot(codes, 2).findViewById(R.id.edit0)));
        View test2 = slot(codes, 2).findViewById(R.id.button1);
        // A slot's test button is tinted red while the slot holds no learned code, and turns green
        // after learning succeeds.
        assertEquals(color(android.R.color.holo_red_light), ViewCompat.getBackgroundTintList(test2).getDefaultColor());
        slot(codes, 2).findViewById(R.id.button0).performClick();
        // The next info reply reports learn 100 + code length
        assertTrue(TestSupport.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Learning: OK"), 20));
        // The board answers /get_ir as "get_ir&2=<code>", and the toast reports the length of the
        // code part.
        String held = board(ip, "/get_ir");
        assertTrue(held.startsWith("get_ir&2="));
        assertEquals("Learning: OK\nCode length: " + (held.length() - "get_ir&2=".length()), ShadowToast.getTextOfLatestToast());
        assertEquals(color(android.R.color.holo_green_light), ViewCompat.getBackgroundTintList(test2).getDefaultColor());

        test2.performClick();
        // Every poll's reply is appended to events, so an event seen in an earlier poll still
        // counts.
        StringBuilder events = new StringBuilder();
        assertTrue(TestSupport.idleUntil(() -> events.append(board(ip, "/ctrl?event=0")).indexOf("/ctrl?ir=2") >= 0, 10));

        codes.findViewById(R.id.buttonToFile).performClick();
        // The file holds exactly the board's /get_ir reply.
        File dat = new File(activity.getExternalFilesDir(null), "ir_codes.dat");
        assertTrue(TestSupport.idleUntil(dat::exists, 10));
        assertEquals(held, read(dat));

        // The board learns another code; loading the file (request 45) puts back what was saved
        slot(codes, 5).findViewById(R.id.button0).performClick();
        assertTrue(TestSupport.idleUntil(() -> board(ip, "/get_ir").contains("&5="), 10));
        codes.findViewById(R.id.buttonFromFile).performClick();
        returnDocument(45, dat);
        assertTrue(TestSupport.idleUntil(() -> board(ip, "/get_ir").equals(held), 10));
    }

    @Test
    public void rangesAreInclusiveAndRefuseValuesOutsideOrNotNumbers() {
        Esp32SettingsDialog dialog = openWithoutBoard(0);
        // Range bounds are inclusive: -12 is the Time Zone minimum and passes, while -13 is
        // refused.
        assertTrue(sends(dialog, "time|zone=-12", "time|dst=1", "2812|size=2000"));
        assertFalse(sends(dialog, "time|zone=-13"));
        assertFalse(sends(dialog, "ind|blink=ten"));
        // A value that is not a number is refused, with the row name and its min and max in the
        // message.
        assertEquals("Name: LED Blink\nWrong value settings: ten\nmin=1\nmax=10000", message());
        // No range in the table, or left empty: anything goes; a value never read is refused
        assertTrue(sends(dialog, "global|name_str=99999", "ind|blink="));
        assertFalse(sends(dialog, "global|name_str=null"));
    }

    @Test
    public void pinsMustBeFreeGpiosFitForTheirUse() {
        // psramMask 1 makes the PSRAM pins count as taken, unlike the mask of 0 in the range test.
        Esp32SettingsDialog dialog = openWithoutBoard(1);
        // An input-only pin as input; one pin for several pin commands
        assertTrue(sends(dialog, "ir|pini=34", "pin|cmd_str=5|0,5|1,5|10"));
        assertFalse(sends(dialog, "ir|pino_str=34"));
        assertTrue(message().contains("cannot be assigned as output (only input)"));
        assertFalse(sends(dialog, "ir|pino_str=20"));
        assertFalse(sends(dialog, "buzz|pino=16"));
        assertTrue(message().contains("used by PSRAM"));
        // Pin 5 may repeat inside the command list, but it may not also serve as the IR
        // transmitter.
        assertFalse(sends(dialog, "ir|pino_str=5", "pin|cmd_str=5|1"));
        assertTrue(message().contains("already used as IR Transmitter Pin"));
        // A strapping pin only warns
        assertTrue(sends(dialog, "buzz|pino=0"));
        assertTrue(message().startsWith("WARNING!"));
    }

    @Test
    public void withoutABoardAReplyWithGapsKeepsRowsOnTheirKeysAndAClosedDialogTakesNoMoreReplies() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every key starts as null, as from a board that holds nothing, before the dialog is built
        // with no board behind it.
        Arrays.fill(Esp32SettingsDialog.values, null);
        new Esp32SettingsDialog(activity);
        AlertDialog settings = Esp32SettingsDialog.dialog;
        // A reply holding only two keys builds only two rows, and editing a row writes its text
        // back into values at that key's table index.
        reply("global|name_str=Kitchen&time|zone=2&upd");
        assertEquals(2, ((ViewGroup) settings.findViewById(R.id.layoutSetElement)).getChildCount());
        assertEquals("2", text(edit("Time Zone")));
        edit("Time Zone").setText("3");
        assertEquals("3", Esp32SettingsDialog.values[index("time|zone")]);
        // The first key the reply left out is named, before the send goes anywhere
        settings.findViewById(R.id.buttonToDevice).performClick();
        assertEquals("Name: config\nWrong value: null", message());

        // A default configuration is checked and saved with no board chosen
        settings.findViewById(R.id.buttonDefault).performClick();
        pick("IR Remote Rx/Tx");
        settings.findViewById(R.id.buttonToFile).performClick();
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Description of current ESP32 configuration"));

        // Closed with the back key, it leaves later replies alone
        settings.onBackPressed();
        reply("global|name_str=Later&save");
        // values[0] still holds the preset's name, so the closed dialog ignored the later reply.
        assertEquals("IR Remote Rx/Tx", Esp32SettingsDialog.values[0]);
    }

    /**
     * Sends data as a WEB_REQUEST local broadcast, the same way a board reply reaches the dialog's
     * receiver.
     */
    private void reply(String data) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("WEB_REQUEST").putExtra("data", data));
        TestSupport.latestDialog();
    }

    /** The document picker that the app started with requestCode returns file as a content Uri. */
    private void returnDocument(int requestCode, File file) throws Exception {
        // Checks that the app asked with this request code, which also takes that started intent
        // off the queue.
        assertEquals(requestCode, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri uri = Uri.parse("content://documents/" + file.getName());
        // Registering the stream lets the activity's content resolver open the Uri as this file.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private AlertDialog open(String ip) throws Exception {
        TestSupport.startBoard(ip, "Board " + ip, CODE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(TestSupport.idleUntil(() -> MainTabFragment.mWiFiBT.deviceIndexes.size() > 0, 15));
        // A one-element array lets the receiver, an inner class, count while the lambda below
        // reads the count.
        int[] configs = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only replies ending in "&upd" count; these are the configuration replies.
                if (String.valueOf(intent.getStringExtra("data")).endsWith("&upd")) configs[0]++;
            }
        }, new IntentFilter("WEB_REQUEST"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_esp32_settings));
        AlertDialog settings = Esp32SettingsDialog.dialog;
        // The board picked in the list is asked for its configuration (GET CONFIG); under Robolectric the
        // list picks it twice (setSelection, then layout): both replies are in before the test goes on
        assertTrue(TestSupport.idleUntil(() -> configs[0] == 2, 10));
        assertTrue(text(settings.findViewById(R.id.textTitle)).startsWith("NEW DATA"));
        return settings;
    }

    private Esp32SettingsDialog openWithoutBoard(int psram) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A device built by hand with the board's type code and an address is added to the
        // updater, and updateDeviceList makes it selectable in the dialog.
        FirmwareUpdater.Device device = new FirmwareUpdater.Device();
        device.deviceType = CODE;
        device.ip = "127.0.0.4";
        device.psramMask = psram;
        MainTabFragment.mWiFiBT.devices.add(device);
        MainTabFragment.mWiFiBT.updateDeviceList();
        Esp32SettingsDialog dialog = new Esp32SettingsDialog(activity);
        TestSupport.latestDialog();
        // Column 5 of each table row is loaded as that key's value, so every trial starts from the
        // table's defaults.
        for (int i = 0; i < ConfigSchema.configTable.length; i++) Esp32SettingsDialog.values[i] = ConfigSchema.configTable[i][5];
        return dialog;
    }

    /** Builds the configuration to send with these key=value changes to the defaults: true unless refused. */
    private static boolean sends(Esp32SettingsDialog dialog, String... changes) {
        // Keeps a copy of values and restores it after the build, so each call tries its changes
        // on the defaults alone; an empty config string means refused.
        String[] values = Esp32SettingsDialog.values.clone();
        for (String change : changes) {
            String[] kv = change.split("=", 2);
            Esp32SettingsDialog.values[index(kv[0])] = kv[1];
        }
        boolean sent = Esp32SettingsDialog.buildConfigString(dialog).length() > 0;
        System.arraycopy(values, 0, Esp32SettingsDialog.values, 0, values.length);
        return sent;
    }

    /** The table row of this key. */
    private static int index(String key) {
        int i = 0;
        while (!ConfigSchema.configTable[i][0].equals(key)) i++;
        return i;
    }

    private static void getConfig(AlertDialog settings) throws InterruptedException {
        settings.findViewById(R.id.buttonFromDevice).performClick();
        assertTrue(TestSupport.idleUntil(() -> text(settings.findViewById(R.id.textTitle)).startsWith("NEW DATA"), 10));
    }

    private static AlertDialog editConfigurations(AlertDialog settings) {
        // Default, then the negative button, opens the configuration list in edit mode.
        settings.findViewById(R.id.buttonDefault).performClick();
        ((AlertDialog) TestSupport.latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return (AlertDialog) TestSupport.latestDialog();
    }

    private static void pick(String configuration) {
        // Clicks the first text view whose whole text equals the name, then runs the looper.
        find(decor(TestSupport.latestDialog()), configuration).performClick();
        TestSupport.latestDialog();
    }

    private static View row(String label) {
        // The label's parent view is the whole row, which also holds its edit field and buttons.
        return (View) find(Esp32SettingsDialog.dialog.findViewById(R.id.layoutSetElement), label).getParent();
    }

    private static EditText edit(String label) {
        return row(label).findViewById(R.id.edit0);
    }

    private static View slot(AlertDialog list, int n) {
        return ((ViewGroup) list.findViewById(R.id.layoutSetElement)).getChildAt(n);
    }

    private static View find(View root, String text) {
        return TestSupport.viewsOf(root, TextView.class).stream().filter(v -> text.equals(text(v))).findFirst().orElse(null);
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String message() {
        // Reads the standard message view of the latest dialog, which is where refusals and
        // warnings show their text.
        return text(TestSupport.latestDialog().findViewById(android.R.id.message));
    }

    private int color(int id) {
        return ContextCompat.getColor(activity, id);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), UTF_8);
    }

    /** What the board answers the test itself. */
    private static String board(String ip, String path) {
        try {
            // Any connection or read error returns "", so polling with idleUntil keeps waiting
            // instead of failing at once.
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + path).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), UTF_8);
            }
        } catch (Exception e) {
            return "";
        }
    }
}
