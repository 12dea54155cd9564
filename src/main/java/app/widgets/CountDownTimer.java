/*
 * Runs a repeating callback on an Android Handler: after a delay it calls onTick every interval,
 * or onFinish once a set tick limit is reached. configure sets the limits, start posts the shared
 * Runnable and cancel removes it.
 */
package app.widgets;

import android.os.Handler;
import android.util.Log;

public abstract class CountDownTimer {
    public int interval;
    public int elapsedTicks;
    public int maxTicks;
    public int delay;

    public final void configure (int interval, int delay, int time) {
        this.interval = interval;
        this.delay = delay;
        this.elapsedTicks = 0;
        maxTicks = 0;
        if (time > 0) {
            // Example: interval 1000, delay 500 and time 3000 give 1 + 2500 / 1000 = 3 runs, with
            // ticks at 500 and 1500 ms and onFinish at 2500. A time no greater than delay gives
            // one run that goes straight to onFinish, and time 0 ticks until cancelled.
            if ((time -= delay) > 0)
                maxTicks = 1 + time / interval;
            else
                maxTicks = 1;
        }
    }

    public abstract void onTick();

    public abstract void onFinish ();

    public int tickTotal = 0;

    public Handler handler = null;

    public CountDownTimer (int interval, int delay, int time) {
        configure (interval, delay, time);
    }

    public CountDownTimer (int interval, int delay) {
        configure (interval, delay, 0);
    }

    public CountDownTimer (int interval) {
        configure (interval, interval, 0);
    }

    public final void start () {
        // new Handler() binds to the calling thread's Looper. A restart removes the pending run,
        // so only one chain exists. elapsedTicks is reset only in configure, not here.
        if (handler == null)
            handler = new Handler ();
        else
            handler.removeCallbacks (ticker);

        if (delay > 0)
            handler.postDelayed(ticker, delay);
        else
            handler.post (ticker);
    }

    public void cancel () {
        if (handler != null) {
            handler.removeCallbacks (ticker);
            handler = null;
        }
    }

    public Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (handler != null) {
                elapsedTicks++;
                if (maxTicks > 0 && elapsedTicks >= maxTicks) {
                    Log.i ("COUNT_DOWN_TIMER", "onTimeOut");
                    onFinish ();
                } else {
                    // Rescheduling before onTick lets onTick call cancel, which then removes this
                    // post and clears the handler.
                    handler.postDelayed(ticker, interval);
                    onTick();
                    tickTotal++;
                }
            }
        }
    };
}
