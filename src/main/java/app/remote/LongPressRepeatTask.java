/*
 * Repeats a value adjustment for LongPressRepeatListener: each tick calls
 * TabsController.adjustValueUp when direction is 0, otherwise adjustValueDown, with the listener's
 * layout, row, column and step.
 */
package app.remote;

import app.widgets.CountDownTimer;

public class LongPressRepeatTask extends CountDownTimer {
	public final LongPressRepeatListener parent;

	public LongPressRepeatTask(LongPressRepeatListener parent, int interval, int delay, int duration) {
		super(interval, delay, duration);
		this.parent = parent;
	}

	// timer ended, do something
	@Override
	public void onTick() {
		if (this.parent.direction == 0)
			TabsController.adjustValueUp(this.parent.tabs, this.parent.layout, this.parent.row, this.parent.column, this.parent.step);
		else
			TabsController.adjustValueDown(this.parent.tabs, this.parent.layout, this.parent.row, this.parent.column, this.parent.step);
	}

	// timer finished, release it
	@Override
	public void onFinish() {
		// Clearing the slot lets the next long press start a new timer.
		this.parent.tabs.repeatTimer = null;
	}
}
