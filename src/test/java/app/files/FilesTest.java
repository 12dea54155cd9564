/*
 * Checks MainActivity's two file paths: all preferences are saved to settings.txt and read back
 * through a document request (44), and an .esp file (request 41) is imported as a new user
 * configuration. No picker runs; the tests call onActivityResult with a file Uri themselves, as
 * deliver does.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dialogs.AppHelper;
import app.remote.TabsController;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends TestSupport {

    /**
     * Writes text as UTF-8, hands its file Uri to the activity as a successful result for the
     * request, then runs the looper so any resulting dialog is the latest one.
     */
    private static void deliver(MainActivity activity, int request, File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.latestDialog();
    }

    @Test
    public void settingsAreSavedToAFileAndLoadedBack() {
        MainActivity activity = start();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One value of each type (int, string, float and boolean) goes through the round trip; the
        // string holds a comma and a space so that separators must survive it.
        AppHelper.setIntPref(activity, "KEEP_AWAKE", 1);
        AppHelper.setStringPref(activity, "DEVICE_MAC", "aa:bb:cc, 12");
        AppHelper.setFloatPref(activity, "SCALE", 2.5f);
        prefs.edit().putBoolean("SHOWN", true).apply();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save_param));
        String saved = TestSupport.dialogText(TestSupport.latestDialog());
        assertTrue(saved, saved.contains("File saved:\n"));
        // The path is on the line after "File saved:\n", which is 12 characters long.
        File file = new File(saved.substring(saved.indexOf("File saved:\n") + 12).split("\n")[0]);
        assertEquals("settings.txt", file.getName());
        assertTrue(file.length() > 0);

        // Resetting first means the load has to restore the values rather than leave them in
        // place.
        AppHelper.resetPreferences(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_load_param));
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Restart this App after loading!!!"));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(44, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());

        activity.onActivityResult(44, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(1, prefs.getInt("KEEP_AWAKE", 0));
        assertEquals("aa:bb:cc, 12", prefs.getString("DEVICE_MAC", ""));
        assertEquals(2.5f, prefs.getFloat("SCALE", 0f), 0f);
        assertTrue(prefs.getBoolean("SHOWN", false));
        assertEquals("Settings loaded. Restart this App!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void espConfigurationFileBecomesAUserConfigurationAndAWrongOneIsRefused() throws Exception {
        MainActivity activity = start();
        TabsController configs = new TabsController(activity, 4, 0);
        configs.showTabDialog(0);
        String rows = "CONF1_ROW_POINTER_STRING";
        // Showing the first tab's dialog stores the four default rows of configuration 1.
        assertEquals("0,1,2,3", AppHelper.getStringPref(activity, rows));

        // An .esp line holds the app name, a description, then & separated commands. The import
        // appends row 4, stores the description as CONF1_HELP4NUM0 and the commands from global
        // onward as CONF1_DATA_ESP324.
        String esp = AppHelper.getAppName(activity) + "&Living room&clear&global|name_str=Kitchen&global|config_hide=0&save";
        deliver(activity, 41, new File(activity.getFilesDir(), "Kitchen.esp"), esp);
        assertEquals("File operation was successful!", ShadowToast.getTextOfLatestToast());
        assertEquals("0,1,2,3,4", AppHelper.getStringPref(activity, rows));
        assertTrue(TestSupport.dialogText(configs.dialog).contains("Kitchen"));
        assertEquals("Living room", AppHelper.getStringPref(activity, "CONF1_HELP4NUM0"));
        assertEquals("global|name_str=Kitchen&global|config_hide=0&save", AppHelper.getStringPref(activity, "CONF1_DATA_ESP324"));

        // When the first field is not this app's name, the file is refused with a dialog and the
        // row list stays as it was.
        deliver(activity, 41, new File(activity.getFilesDir(), "other.esp"), "Other App&x&clear&global|name_str=Y&save");
        assertTrue(TestSupport.dialogText(TestSupport.latestDialog()).contains("Wrong file!"));
        assertEquals("0,1,2,3,4", AppHelper.getStringPref(activity, rows));
    }
}
