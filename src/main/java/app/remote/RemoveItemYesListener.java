/*
 * Applies a confirmed removal: it decrements the NUM_COL counter for the parent's index and moves
 * the parent's row only when decrementCounter returns false. The view is refreshed afterwards
 * either way.
 */
package app.remote;

import android.content.DialogInterface;

import app.dialogs.AppHelper;

public class RemoveItemYesListener implements DialogInterface.OnClickListener {
	public final RemoveItemClickListener parent;

	public RemoveItemYesListener(RemoveItemClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean isListEmpty = AppHelper.decrementCounter(this.parent.tabs.context, this.parent.tabs.keyPrefix+"NUM_COL"+this.parent.index, 0);
		if (!isListEmpty) // list not empty, del row if not last
			TabsController.moveRow(this.parent.tabs, this.parent.row, 0);
		this.parent.tabs.refreshView();
	}
}
