/*
 * Carries out a confirmed row deletion: it decrements the NUM_COL counter picked by the parent's
 * index, moves the parent's row with TabsController.moveRow and refreshes the view. The
 * decrement's result is not checked, so the row is moved even where RemoveItemYesListener would
 * skip it.
 */
package app.remote;

import android.content.DialogInterface;

import app.dialogs.AppHelper;

public class DeleteConfirmYesListener implements DialogInterface.OnClickListener {
	public final DeleteConfirmClickListener parent;

	public DeleteConfirmYesListener(DeleteConfirmClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// decrement number of items for col
		AppHelper.decrementCounter(this.parent.tabs.context, this.parent.tabs.keyPrefix+"NUM_COL"+this.parent.index, 0);
		// delete row
		TabsController.moveRow(this.parent.tabs, this.parent.row, 0);
		// refresh
		this.parent.tabs.refreshView();
	}
}
