/*
 * Schedules a PageScrollTask after each page load. flags and positions are kept by reference, so
 * values the caller writes into those arrays later are the ones the task reads.
 */
package app.remote;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PageScrollWebViewClient extends WebViewClient {
	public final boolean[] flags;
	public final int[] positions;
	public final WebView scrollView;
	
	public PageScrollWebViewClient(TabsController hostTabsController, boolean[] flags, int[] positions, 
			WebView scrollView) {
		this.flags = flags;
		this.positions = positions;
		this.scrollView = scrollView;
	}
	
    @Override
    public void onPageFinished(WebView view, String url) {
    	// scroll timer
    	new PageScrollTask(this, 50, view).start();
    }
}
