/*
 * Runs a single tick after the given interval and then stops, because onTick cancels the timer.
 */
package app.dialogs;

import app.widgets.CountDownTimer;

public final class TimeoutTimer extends CountDownTimer {
    public TimeoutTimer (int timeout) {
        super (timeout);
    }

    @Override
    public void onTick() {
        cancel();
    }

    @Override
    public void onFinish() {}
}
