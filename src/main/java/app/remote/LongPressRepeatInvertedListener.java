/*
 * Starts an inverted auto-repeat on long press, and RepeatInvertedTimerTask reads these fields on
 * each tick. The shared tabs.repeatTimer slot allows one repeat at a time until the task's
 * onFinish clears it.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;

import app.widgets.CountDownTimer;

public class LongPressRepeatInvertedListener implements View.OnLongClickListener {
	public final TabsController tabs;
	public final int direction;
	public final LinearLayout layout;
	public final int row;
	public final int column;
	public final int step;

	public LongPressRepeatInvertedListener(TabsController tabs, int direction, LinearLayout layout, int row, int column, int step) {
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
			CountDownTimer timer = new RepeatInvertedTimerTask(this, 200, 0, 10000);
			timer.start();
			tabs.repeatTimer = timer;
		}
		// False leaves the long click unconsumed, so Android also delivers the normal click on
		// release.
		return false;
	}
}
