/*
 * One-shot timer: the first tick calls the owner's sendTimeInfo and then cancels the timer.
 */
package app.remote;

import app.widgets.CountDownTimer;

public class RefreshTask extends CountDownTimer {
	public final TabsController owner;

	public RefreshTask(TabsController owner, int delayMs) {
		super(delayMs);
		this.owner = owner;
	}

	@Override
	public void onTick() {
		owner.sendTimeInfo();
		this.cancel();
	}

	@Override
	public void onFinish() {
	}
}
