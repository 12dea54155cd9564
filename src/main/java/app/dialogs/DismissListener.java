/*
 * Closes the dialog whose button was pressed and does nothing else, whatever the button index.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick (DialogInterface dialog, int item) {
        dialog.dismiss ();
    }
}
