/*
 * Asks for confirmation before a row of the remote layout is deleted. A click builds a themed
 * warning dialog whose Yes button runs DeleteConfirmYesListener, which reads tabs, index and row
 * back from this listener. No has an empty handler, so it only closes the dialog.
 */
package app.remote;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.norritix.serge.espirremote.R;

public class DeleteConfirmClickListener implements View.OnClickListener {
	public final TabsController tabs;
	/**
	 * index picks the NUM_COL counter that is decremented on Yes, and row is the row handed to
	 * TabsController.moveRow.
	 */
	public final int index, row;

	public DeleteConfirmClickListener(TabsController tabs, int index, int row) {
		this.tabs = tabs;
		this.index = index;
		this.row = row;
	}

	// delete row confirmation dialogs
	@Override
	public void onClick(View button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.tabs.context, 
				R.style.AlertDialogCustom));
		builder.setTitle(this.tabs.context.getString(R.string.text_warning));
		builder.setMessage(this.tabs.context.getString(R.string.text_delete_button));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		//Yes button
		builder.setPositiveButton(R.string.text_button_yes, 
				new DeleteConfirmYesListener(this));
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
