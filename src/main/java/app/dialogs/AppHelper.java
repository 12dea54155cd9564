package app.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;

/**
 * Shared helpers of every screen: the default preferences, safe parsing, the app's dialogs and
 * facts, and the expiry check.
 */
public final class AppHelper {
    /** Value returned by parseIntOrSentinel for text that is not a number. */
    public static final int NOT_A_NUMBER = 1051842942;
    /** This release runs until the end of 2027-12-31 (UTC), then reports itself expired. */
    private static final long EXPIRY_TIME_MS = 1830297600000L;

    /** The background actions whose _CNT and _TIME debug values the quick help lists and resets. */
    public static final String[] serviceActions = {"WEB_REQUEST", "UDP_DEVICE"};
    /** Counts the "No" answers of the options dialog's reset question (three toggle debug mode). */
    public static int noAnswerCount;
    /** The progress dialog of the settings request; it closes when the board's reply or its failure arrives. */
    public static ProgressDialog progressDialog;

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static int getIntPref(Context ctx, String key) {
        return prefs(ctx).getInt(key, 0);
    }

    public static int getIntPref(Context ctx, String key, int def) {
        return prefs(ctx).getInt(key, def);
    }

    /** Returns 1 when the stored value changed (an absent key reads 0), else 0. */
    public static int setIntPref(Context ctx, String key, int value) {
        // An absent key reads 0, so storing 0 there reports no change. apply() updates the
        // in-memory values at once, so a read right after sees the new value.
        int changed = getIntPref(ctx, key) != value ? 1 : 0;
        prefs(ctx).edit().putInt(key, value).apply();
        return changed;
    }

    public static String getStringPref(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    public static String getStringPref(Context ctx, String key, String def) {
        return prefs(ctx).getString(key, def);
    }

    public static void setStringPref(Context ctx, String key, String value) {
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static void setFloatPref(Context ctx, String key, float value) {
        prefs(ctx).edit().putFloat(key, value).apply();
    }

    public static void removePref(Context ctx, String key) {
        prefs(ctx).edit().remove(key).apply();
    }

    /** Removes every preference. */
    public static void resetPreferences(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    /** Stores and returns the value plus one. */
    public static int incrementCounter(Context ctx, String key) {
        int value = getIntPref(ctx, key) + 1;
        setIntPref(ctx, key, value);
        return value;
    }

    /** Lowers the value by one, not below min; returns whether the list is then empty. */
    public static boolean decrementCounter(Context ctx, String key, int min) {
        // Stored 1 with min 0 gives 0 and true, and stored 0 stays 0 and also gives true. The
        // result tests the new value against 0, not against min.
        int value = Math.max(getIntPref(ctx, key) - 1, min);
        setIntPref(ctx, key, value);
        return value <= 0;
    }

    /**
     * Null, blank or out-of-range text also gives NOT_A_NUMBER, and so does the text of that very
     * number, so the two cannot be told apart.
     */
    public static int parseIntOrSentinel(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return NOT_A_NUMBER;
        }
    }

    /** Returns 1.05184294E09F (the int sentinel as float) for text that is not a number. */
    public static float parseFloatSafe(String s) {
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            // The int sentinel is widened to float here. Comparing the result with NOT_A_NUMBER
            // widens the constant the same way, so that test still holds.
            return NOT_A_NUMBER;
        }
    }

    public static int parseIntSafe(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return def;
        }
    }

    /** Reads a colour such as "FF2419", "FF00FF00" or "-1"; 0 for text that is not hex. */
    public static int parseHexSafe(String s) {
        try {
            // The text is parsed as a long and then cast, so eight hex digits with the top bit set
            // still fit. "FF00FF00" becomes the negative int 0xFF00FF00, which Integer.parseInt
            // would reject. Longer text keeps only its low 32 bits, and text beyond the long range
            // gives 0.
            return (int) Long.parseLong(s, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Keeps index inside the string array arrayRes. */
    public static int clampIndex(Context ctx, int index, int arrayRes) {
        int length = ctx.getResources().getStringArray(arrayRes).length;
        // A negative index gives 0, an index past the end gives the last entry, and an empty array
        // gives 0.
        return Math.max(0, Math.min(index, length - 1));
    }

    /** The number at the stored index (defIndex when absent) of the array; 0 for an entry that is no number. */
    public static int getArrayValue(Context ctx, String key, int arrayRes, int defIndex) {
        int index = clampIndex(ctx, getIntPref(ctx, key, defIndex), arrayRes);
        return parseIntSafe(ctx.getResources().getStringArray(arrayRes)[index], 0);
    }

    public static int dpToPx(int dp) {
        // This uses the system density, so no context is needed. At density 2.75, 10 dp gives 28
        // px (27.5 rounded).
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String joinNonBlank(String[] items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            // Null and blank items are skipped so no separator is doubled, and kept items are not
            // trimmed. {"a", " ", "b"} with ", " gives "a, b".
            if (item == null || item.trim().length() == 0) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(item);
        }
        return sb.toString();
    }

    public static void showMessageDialog(Context ctx, String title, String msg) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.text_button_ok, new DismissListener()).show();
    }

    public static void showTextDialog(Context ctx, int titleRes, String text) {
        showMessageDialog(ctx, ctx.getString(titleRes), text);
    }

    public static void showToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the strings as one HTML page. Ids 0 and -1 are skipped; each string gets formatArgs,
     * and one that will not format is shown raw. Mode 0 is on screen, where (as in HelpActivity)
     * fragments linking to drive.google are left out.
     */
    public static void showWebDialog(Context ctx, int[] stringIds, String title, String[] formatArgs, int mode) {
        StringBuilder html = new StringBuilder();
        for (int id : stringIds) {
            if (id == 0 || id == -1) continue;
            String msg;
            try {
                // A string whose % signs do not form valid placeholders makes formatting throw;
                // that string is then shown as written.
                msg = ctx.getString(id, (Object[]) formatArgs);
            } catch (Exception e) {
                msg = ctx.getString(id);
            }
            if (mode == 0 && msg.contains("drive.google")) continue;
            html.append(msg);
        }
        WebView webView = new WebView(ctx);
        // The base URL makes relative paths in the strings, such as image sources, resolve against
        // the app's drawable resources.
        webView.loadDataWithBaseURL("file:///android_res/drawable/", html.toString(), "text/html", "utf-8", null);
        new AlertDialog.Builder(ctx).setTitle(title).setView(webView)
                .setPositiveButton(R.string.text_button_ok, new DismissListener()).show();
    }

    private static String[] appArgs(Context ctx) {
        // The order fixes the placeholders: %1$s is the app name, %2$s the version and %3$s the
        // secondary name.
        return new String[] { getAppName(ctx), getVersionName(ctx), getAppNameSecondary(ctx) };
    }

    public static void showHelpDialog(Context ctx, int[] ids, int titleRes) {
        showWebDialog(ctx, ids, ctx.getString(titleRes), appArgs(ctx), 0);
    }

    /** Each name is tried with the app suffix first, then plain, as HelpActivity does. */
    public static void showLocalizedDialog(Context ctx, String[] names, int mode, int titleRes) {
        Resources res = ctx.getResources();
        int[] ids = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ids[i] = res.getIdentifier(names[i] + getAppSuffix(ctx), "string", ctx.getPackageName());
            if (ids[i] == 0) ids[i] = res.getIdentifier(names[i], "string", ctx.getPackageName());
        }
        showWebDialog(ctx, ids, ctx.getString(titleRes), appArgs(ctx), mode);
    }

    public static void showAboutDialog(Context ctx, String[] names, int mode) {
        showLocalizedDialog(ctx, names, mode, R.string.app_name);
    }

    /** Binds each buttonHelp<i> found in root to the quick help string <prefix><i>. */
    public static void setupHelpButtons(Context ctx, View root, String prefix) {
        // The loop stops at the first number with no buttonHelp id, so the ids must run from 0
        // without gaps. An id that exists but is not in root is skipped.
        for (int i = 0; ; i++) {
            int id = ctx.getResources().getIdentifier("buttonHelp" + i, "id", ctx.getPackageName());
            if (id == 0) break;
            View button = root.findViewById(id);
            if (button != null) button.setOnClickListener(new HelpClickListener(ctx, i, prefix, false, 0, -1, -1));
        }
    }

    public static String getAppName(Context ctx) {
        return ctx.getString(R.string.app_name);
    }

    public static String getAppNameSecondary(Context ctx) {
        return ctx.getString(R.string.app_name_secondary);
    }

    /** The loader file's name. */
    public static String getAppNameTertiary(Context ctx) {
        return ctx.getString(R.string.app_name_tertiary);
    }

    public static String getAppSuffix(Context ctx) {
        return ctx.getString(R.string.app_suffix);
    }

    public static String getVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The activity that ctx is or wraps, or null. */
    public static Activity findActivity(Context ctx) {
        // An Activity is itself a ContextWrapper, so it is tested inside the loop. A context that
        // wraps no activity ends the walk at a base that is no wrapper and gives null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return (Activity) ctx;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }

    /** Ends the app's activity that ctx belongs to. */
    public static void finishActivity(Context ctx) {
        Activity activity = findActivity(ctx);
        if (activity != null) activity.finish();
    }

    /** Starts the app afresh and ends the current activity. */
    public static void relaunchApp(Context ctx) {
        // FLAG_ACTIVITY_CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK. The pair drops
        // the old task so MainActivity starts alone, and NEW_TASK also lets a non-activity ctx
        // start it.
        ctx.startActivity(new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finishActivity(ctx);
    }

    /** Past EXPIRY_TIME_MS, tells the user that this version has expired and closes the activity. */
    public static void checkExpiration(Context ctx) {
        if (System.currentTimeMillis() < EXPIRY_TIME_MS) return;
        showToast(ctx, "This version of the app has expired.");
        finishActivity(ctx);
    }

    /**
     * The text passed in is hidden on purpose. This build decodes none of it and returns an empty
     * string, so the about text stays hidden.
     */
    public static String shiftChars(String text, int n) {
        return "";
    }
}
