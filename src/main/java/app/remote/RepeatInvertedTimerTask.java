/*
 * Timer for LongPressRepeatInvertedListener with the directions swapped against
 * LongPressRepeatTask: direction 0 calls adjustValueDown and any other value calls adjustValueUp,
 * using the listener's layout, row, column and step.
 */
package app.remote;

import app.widgets.CountDownTimer;

public class RepeatInvertedTimerTask extends CountDownTimer {
	public final LongPressRepeatInvertedListener parent;

	public RepeatInvertedTimerTask(LongPressRepeatInvertedListener parent, int interval, int delay, int duration) {
		super(interval, delay, duration);
		this.parent = parent;
	}

	// timer ended, do something
	@Override
	public void onTick() {
		if (this.parent.direction == 0)
			TabsController.adjustValueDown(this.parent.tabs, this.parent.layout, this.parent.row, this.parent.column, this.parent.step);
		else
			TabsController.adjustValueUp(this.parent.tabs, this.parent.layout, this.parent.row, this.parent.column, this.parent.step);
	}

	// timer finished, release it
	@Override
	public void onFinish() {
		// Freeing tabs.repeatTimer lets a later long press start another repeat.
		this.parent.tabs.repeatTimer = null;
	}
}
