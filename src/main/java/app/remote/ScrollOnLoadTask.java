/*
 * Delayed scroll, run once after a page load: the first tick cancels the timer. When flags[2] is
 * true it jumps the loaded view to its bottom, found as content height times scale; otherwise it
 * scrolls scrollView to x = positions[0] if that is positive.
 */
package app.remote;

import android.webkit.WebView;

import app.widgets.CountDownTimer;

public class ScrollOnLoadTask extends CountDownTimer {
	public final ScrollOnLoadWebViewClient client;
	public final WebView view;

	public ScrollOnLoadTask(ScrollOnLoadWebViewClient client, int delayMs, WebView view) {
		super(delayMs);
		this.client = client;
		this.view = view;
	}
	
	// timer ended, scroll page
	@Override
	public void onTick() {
		this.cancel();
		if (this.client.flags[2]) {
			// scroll to bottom
			this.view.scrollTo(client.positions[0], (int) (view.getContentHeight() * view.getScale()));
		} else {
			if (this.client.positions[0] > 0)
				this.client.scrollView.scrollTo(this.client.positions[0], 0);
		}
	}

	@Override
	public void onFinish() {
	}
}
