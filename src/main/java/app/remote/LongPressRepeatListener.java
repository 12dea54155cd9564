/*
 * Starts an auto-repeat on long press, and LongPressRepeatTask reads these fields on each tick,
 * stepping up for direction 0 and down otherwise. tabs.repeatTimer holds the running timer, so
 * only one repeat runs at a time.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import app.widgets.CountDownTimer;

public class LongPressRepeatListener implements View.OnLongClickListener {
	public final TabsController tabs;
	public final int direction;
	public final LinearLayout layout;
	public final int row;
	public final int column;
	public final int step;

	public LongPressRepeatListener(TabsController tabs, int direction, LinearLayout layout, int row, int column, int step) {
		this.tabs = tabs;
		this.direction = direction;
		this.layout = layout;
		this.row = row;
		this.column = column;
		this.step = step;
	}

	// long click starts the repeat timer
	@Override
	public boolean onLongClick(View v) {
		TabsController tabs = this.tabs;
		if (tabs.repeatTimer == null) { // just a check
			// 200, 0 and 10000 go to the task's interval, delay and duration parameters.
			CountDownTimer timer = new LongPressRepeatTask(this, 200, 0, 10000);
			timer.start();
			tabs.repeatTimer = timer;
		}
		return false;
	}
}
