/*
 * Handles a dialog's confirming button: it closes the dialog, then passes the caller's int and
 * string to in-process receivers as a local broadcast.
 */
package app.dialogs;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final int intParam;
    public final String stringParam;

    @Override
    public void onClick (DialogInterface dialog, int id) {
        dialog.dismiss ();
        // Only receivers registered through LocalBroadcastManager for the action YES_MESSAGE_BOX
        // get this, with intParam as extra iParam and stringParam as sParam.
        LocalBroadcastManager.getInstance (context).sendBroadcast (new Intent ("YES_MESSAGE_BOX").putExtra ("iParam", intParam).putExtra ("sParam", stringParam));
    }

    public ConfirmClickListener (final Context context, final int intParam, final String stringParam) {
        this.context = context;
        this.intParam = intParam;
        this.stringParam = stringParam;
    }
}
