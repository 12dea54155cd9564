package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.norritix.serge.espirremote.MainActivity;

import app.dialogs.AppHelper;
import app.remote.Esp32SettingsDialog;
import app.remote.MainTabFragment;
import app.remote.TabsController;
import firmware.updater.FirmwareUpdater;

/**
 * What the tests share: the started MainActivity, the board stand-in, the main looper, and the
 * app's static state.
 */
public class TestSupport {
    /**
     * Static so that reset() can stop the boards of every test, whichever instance started them.
     */
    private static final List<Process> boards = new ArrayList<>();

    /** The MainActivity that a test starts; it is closed after the test. */
    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * The controller is null when a test never started an activity, as with the pure helper tests.
     * reset() runs either way.
     */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        reset();
    }

    /** Starts stubs/esp32_board.py on a loopback address; it stops by itself after two minutes. */
    public static void startBoard(String ip, String name, String code) throws Exception {
        // stderr goes into the same log. A second board on the same address overwrites that log.
        Process p = new ProcessBuilder("python3", new File("stubs/esp32_board.py").getAbsolutePath(),
                "--ip", ip, "--name", name, "--code", code, "--seconds", "120")
                .redirectErrorStream(true).redirectOutput(new File("target/board-" + ip + ".log")).start();
        boards.add(p);
    }

    /** Runs the main looper (timers and posts of other threads) until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The multiplication is done in long, so a large seconds value cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the deadline, so one that already holds returns true
        // even with 0 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Each round moves the paused looper clock 100 ms so timers fire. The real sleep lets
            // other threads post, so looper time runs ahead of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return true;
    }

    public static Dialog latestDialog() {
        // Runs pending posts first, so a dialog shown from a post counts as the latest.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Every view of the given class in the tree under root, depth first. */
    public static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included, before its children.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The texts of a shown dialog (title, message, views and buttons), one per line. */
    public static String dialogText(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // EditTexts are TextViews, so typed text is listed too. An empty view still adds an empty
        // line.
        for (TextView t : viewsOf(dialog.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** Stops the boards and clears the static state that outlives a Robolectric test. */
    public static void reset() {
        // All boards are told to stop first and waited for afterwards, so they shut down side by
        // side.
        for (Process p : boards) p.destroy();
        // The next test's board may take the same address: wait until these have let go of it
        for (Process p : boards) p.onExit().join();
        boards.clear();
        // The updater is static: its socket and timer would go on running into the next test.
        FirmwareUpdater updater = MainTabFragment.mWiFiBT;
        if (updater != null) {
            if (updater.udpSocket != null) updater.udpSocket.close();
            if (updater.updateTimer != null) updater.updateTimer.cancel();
        }
        MainTabFragment.mWiFiBT = null;
        MainTabFragment.iCount = 0;
        MainTabFragment.mMonitorTab = null;
        MainTabFragment.mConfigTab = null;
        TabsController.selectedDevice = -1;
        TabsController.previousDevice = -1;
        TabsController.lastTab = -1;
        // Chained assignment: all three get "".
        TabsController.statusRows = TabsController.statusRow = TabsController.statusHeader = "";
        TabsController.eventLog = TabsController.pendingEventRows = TabsController.configData = "";
        Esp32SettingsDialog.needsRefresh = false;
        Esp32SettingsDialog.dialog = null;
        AppHelper.noAnswerCount = 0;
        AppHelper.progressDialog = null;
        FirmwareUpdater.errorRetries = 0;
        // LocalBroadcastManager's single instance keeps the receivers a test left registered (a dialog
        // left open): without this they would answer the next test's broadcasts too
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails every test loudly rather than letting receivers pass to the
            // next one.
            throw new IllegalStateException(e);
        }
    }
}
