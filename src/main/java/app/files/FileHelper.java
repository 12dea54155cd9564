package app.files;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import app.dialogs.AppHelper;
import app.remote.MainTabFragment;
import app.remote.TabsController;
import firmware.updater.FirmwareUpdater;

/**
 * Opens and saves files for the app. Documents come back through the activity's
 * onActivityResult, which hands them to onDocumentChosen with the request code.
 */
public class FileHelper {
    // The shipped asset asked for by the last saveAsset; the result only carries the request code.
    private static String asset;

    // Asks the user for a document to open; the result comes back with requestCode.
    public static void openDocument(Context ctx, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // ctx must be or wrap an Activity, since the result returns through its onActivityResult.
        AppHelper.findActivity(ctx).startActivityForResult(intent, requestCode);
    }

    // Asks the user where to save the shipped asset; the result comes back with requestCode (46, 47).
    public static void saveAsset(Context ctx, String assetName, int requestCode) {
        // A second call before the first result arrives replaces this name.
        asset = assetName;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip").putExtra(Intent.EXTRA_TITLE, assetName);
        AppHelper.findActivity(ctx).startActivityForResult(intent, requestCode);
    }

    // Saves text under fileName in the app's external files folder and says where.
    public static void saveText(Context ctx, String text, String fileName) {
        File dir = ctx.getExternalFilesDir(null);
        // This falls back to internal storage when external storage is unavailable, and an empty
        // name becomes settings.txt.
        File file = new File(dir != null ? dir : ctx.getFilesDir(), fileName.isEmpty() ? "settings.txt" : fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            AppHelper.showMessageDialog(ctx, "", "File saved:\n" + file.getAbsolutePath());
        } catch (IOException e) {
            AppHelper.showMessageDialog(ctx, "", "File error!");
        }
    }

    // Handles a chosen document by request code.
    public static void onDocumentChosen(Context ctx, Uri uri, int requestCode) {
        try {
            if (requestCode == 46 || requestCode == 47) {
                try (InputStream in = ctx.getAssets().open(asset); OutputStream out = ctx.getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
                AppHelper.showToast(ctx, asset + " saved");
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                copy(in, buf);
            }
            String text = buf.toString("UTF-8");
            if (requestCode == 41) {
                // ESP32 configuration (.esp): TabsController checks and takes it.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("FILE_REQUEST").putExtra("data", text));
            } else if (requestCode == 44) {
                restore(ctx, text);
                AppHelper.showToast(ctx, "Settings loaded. Restart this App!");
            } else if (requestCode == 45) {
                // IR codes (ir_codes.dat, the board's /get_ir reply) go back to the selected board.
                FirmwareUpdater fu = MainTabFragment.mWiFiBT;
                int i = TabsController.selectedDevice;
                if (fu == null || i < 0 || i >= fu.devices.size()) {
                    AppHelper.showToast(ctx, "No device selected!");
                    return;
                }
                fu.sendPostRequest(i, "set_ir", text);
            }
        } catch (Exception e) {
            // A wrong or unreadable file (bad record values included) ends here.
            AppHelper.showToast(ctx, "File error!");
        }
    }

    // Puts back the records "type&Bd3aW&key&Bd3aW&value&8bF1s&" written by menu_save_param.
    private static void restore(Context ctx, String text) {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        for (String rec : text.split("&8bF1s&")) {
            // The -1 limit keeps an empty last field, so "String&Bd3aW&k&Bd3aW&" gives {"String",
            // "k", ""} and an empty string value is restored too. Records with fewer than three
            // fields are skipped.
            String[] f = rec.split("&Bd3aW&", -1);
            if (f.length < 3) continue;
            switch (f[0]) {
                case "Integer": ed.putInt(f[1], Integer.parseInt(f[2])); break;
                case "Long": ed.putLong(f[1], Long.parseLong(f[2])); break;
                case "Float": ed.putFloat(f[1], Float.parseFloat(f[2])); break;
                case "Boolean": ed.putBoolean(f[1], Boolean.parseBoolean(f[2])); break;
                case "HashSet":
                    // A string set was saved as its toString, such as "[a, b]". The brackets are
                    // cut and the items split on ", ", and "[]" gives an empty set.
                    String s = f[2].substring(1, f[2].length() - 1);
                    ed.putStringSet(f[1], s.isEmpty() ? new HashSet<String>() : new HashSet<>(Arrays.asList(s.split(", "))));
                    break;
                default: ed.putString(f[1], f[2]);
            }
        }
        // Nothing is stored before this commit, so a record that fails to parse aborts the whole
        // restore and keeps no value from the file. commit also writes synchronously, before the
        // restart toast is shown.
        ed.commit();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
    }
}
