/*
 * Confirms removal of one button from a row. A click opens a themed warning dialog whose Yes
 * button runs RemoveItemYesListener, which uses this listener's tabs, index and row. No does
 * nothing beyond closing the dialog.
 */
package app.remote;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.norritix.serge.espirremote.R;

public class RemoveItemClickListener implements View.OnClickListener {
	public final TabsController tabs;
	/**
	 * index picks the NUM_COL counter that is decremented; row is passed to TabsController.moveRow
	 * only when that decrement reports a non-empty list.
	 */
	public final int index, row;

	public RemoveItemClickListener(TabsController tabs, int index, int row) {
		this.tabs = tabs;
		this.index = index;
		this.row = row;
	}

	// delete row confirmation dialogs
	@Override
	public void onClick(View button) {
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.tabs.context, 
					R.style.AlertDialogCustom));
			builder.setTitle(this.tabs.context.getString(R.string.text_warning));
			builder.setMessage(this.tabs.context.getString(R.string.text_delete_button));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			//Yes button
			builder.setPositiveButton(R.string.text_button_yes,
					new RemoveItemYesListener(this));
			// No button
			builder.setNegativeButton(R.string.text_button_no,
					new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}});
			builder.show();
		}
	}
}
