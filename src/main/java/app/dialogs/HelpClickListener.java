/*
 * Shows help for one numbered item when a view is clicked, or a debug panel instead. A normal
 * click builds a string resource name from a prefix and the index, then shows that resource in a
 * web dialog with the app's names and version. When the DEBUG_MODE preference is positive, index 0
 * dumps per-action counters and timing preferences, stored under keys derived from
 * AppHelper.serviceActions. Any other index below 2 clears those values.
 */
package app.dialogs;

import androidx.preference.PreferenceManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;

import app.strings.TextHelper;

import com.norritix.serge.espirremote.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class HelpClickListener implements View.OnClickListener {
    public final Context context;
    public final int index;
    public final String resourcePrefix;
    public final boolean showHeart;
    public final int heartFrom;
    public final int heartMin;
    public final int heartMax;

    @Override
    public void onClick (View view) {
        Resources res = context.getResources ();
        int resourceId;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences (context);
        // Only indices below 2 switch to debug output; any such index other than 0, negative ones
        // included, takes the reset branch.
        if (pref.getInt ("DEBUG_MODE", 0) > 0 && index < 2) {
            String helpText;
            if (index == 0) {
                helpText = "";
                for(int i = 0; i < AppHelper.serviceActions.length; i++)
                {
                    // Each action name yields two keys: the name plus _CNT, read as an int, and
                    // the name plus _TIME, read as a string. Missing keys show 0 and an empty
                    // string.
                    String countKey = TextHelper.appendTwo (new StringBuilder (), AppHelper.serviceActions [i], "_CNT");
                    helpText += "\n" + countKey + ": " + pref.getInt (countKey, 0);
                    String timeKey = TextHelper.appendTwo (new StringBuilder (), AppHelper.serviceActions [i], "_TIME");
                    helpText += "\n" + timeKey + ": " + pref.getString (timeKey, "");
                }
                helpText = TextHelper.newBuilderOf (TextHelper.newBuilderOf (TextHelper.newBuilderOf (helpText, "\nRUNNING_ALARM=").append (pref.getInt ("RUNNING_ALARM", 0)).toString(), "\nALARM_TIME=").append (pref.getInt ("ALARM_TIME", 0)).toString(), "\n").append (pref.getString ("DEBUG_STRING", "")).toString();
                if (pref.contains ("GEO_EMAIL_TRACKER")) {
                    // With no stored value the default 0 formats as the epoch start in the
                    // device's time zone, as day.month and time with no year.
                    long m = pref.getLong ("TIME_NEXT_SENT_EMAIL", 0L);
                    helpText = TextHelper.newBuilderOf (helpText, "\nTIME_NEXT_SENT_EMAIL=").append ((new SimpleDateFormat ("dd.MM HH:mm:ss", Locale.getDefault ())).format (new Date (m))).toString();
                    m = pref.getLong ("TIME_LAST_CONNECTIVITY_CHANGE", 0L);
                    helpText = TextHelper.newBuilderOf (helpText, "\nTIME_LAST_CONNECTIVITY_CHANGE=").append ((new SimpleDateFormat ("dd.MM HH:mm:ss", Locale.getDefault ())).format (new Date (m))).toString();
                }
            }
            else {
                helpText = "";
                for(int i = 0; i < AppHelper.serviceActions.length; i++) {
                    final String serviceCountConst = TextHelper.concat (AppHelper.serviceActions[i], "_CNT");
                    // Each apply writes asynchronously to the default preferences. The counter,
                    // the time and DEBUG_STRING are cleared for every action in turn, so after the
                    // loop all of them are zero or empty.
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putInt(serviceCountConst, 0);
                    editor.apply();

                    final String serviceTimeConst = AppHelper.serviceActions[i] + "_TIME";
                    final SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor1.putString(serviceTimeConst, "");
                    editor1.apply();

                    final SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor2.putString("DEBUG_STRING", "");
                    editor2.apply();
                }
                helpText += "Reset Debug Values";
            }
            // Both debug branches end here and return, so the help resource lookup below is
            // skipped.
            AppHelper.showTextDialog (context, R.string.text_debug, helpText);
            return;
        }
        // For example, prefix help_ with index 3 looks up the string named help_3 in this package;
        // getIdentifier returns 0 when no such string exists.
        resourceId = res.getIdentifier (resourcePrefix + String.valueOf (index), "string", context.getPackageName ());
        if (showHeart) {
            if (heartFrom > 0) {
                if (index >= heartFrom)
                    res.getIdentifier ("heart", "drawable", context.getPackageName ());
            }
            else if (heartMin != -1) {
                if ((index >= heartMin) && (index < heartMax) || index == 0)
                    res.getIdentifier ("heart", "drawable", context.getPackageName ());
            }
            else
                res.getIdentifier ("heart", "drawable", context.getPackageName ());
        }
        // The resource id is passed as a one-element array, with the app name, version name and
        // secondary name as the accompanying strings.
        AppHelper.showWebDialog (context, new int[] { resourceId }, context.getString (R.string.help_quick_title),
                new String[] { AppHelper.getAppName (context), AppHelper.getVersionName (context), AppHelper.getAppNameSecondary (context) }, 0);
    }

    public HelpClickListener(final Context context, final int index, final String resourcePrefix, final boolean showHeart, final int heartFrom, final int heartMin, final int heartMax) {
        this.context = context;
        this.index = index;
        this.resourcePrefix = resourcePrefix;
        this.showHeart = showHeart;
        this.heartFrom = heartFrom;
        this.heartMin = heartMin;
        this.heartMax = heartMax;
    }
}
