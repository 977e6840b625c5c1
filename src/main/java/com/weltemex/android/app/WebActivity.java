/*
 * Displays the page named by the loadUrl extra in a WebView with JavaScript and cookies on, hiding
 * the progress bar once a page finishes. Navigation is intercepted: two special paths close the
 * activity, and the second also turns on calendar integration for the current account. YouTube and
 * Google Play links go to an external viewer. WebView state is saved and restored across
 * recreation, and cookie syncing runs only while the activity is resumed.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weltemex.android.app.data.WelteMexSharedPrefs;
import com.weltemex.android.app.models.GQAccount;
import com.weltemex.android.app.util.LogUtils;

public class WebActivity extends BaseActivity {
	@SuppressWarnings("unused")
	public static final String LOG_TAG = LogUtils.makeLogTag(MainActivity.class);
	
	public static final String YOUTUBE_HOST = "www.youtube.com";
	public static final String GOOGLE_PLAY_HOST = "play.google.com";
	public static final String CLOSE_PATH = "/native/close-web-activity";
	public static final String CALENDAR_CLOSE_PATH = "/native/calendar-close-web-activity";
	public static final String LOAD_URL = "loadUrl";
	public static final String TITLE = "title";
	
	public ProgressBar progressBar;
	public WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in, R.anim.hold);
        setContentView(R.layout.activity_web);
        
        String loadUrl = getIntent().getStringExtra(LOAD_URL);
        String title = getIntent().getStringExtra(TITLE);
        // The title comes from the title extra and may be null.
        setTitle(title);

        progressBar = (ProgressBar) findViewById(R.id.load_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        
        webView = (WebView) findViewById(R.id.activity_webview);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        
        CookieSyncManager.createInstance(this);
    	CookieSyncManager.getInstance().startSync();
    	CookieManager.getInstance().setAcceptCookie(true);
        // After recreation the page comes back through onRestoreInstanceState, so the URL is not
        // loaded again.
        if (savedInstanceState == null) webView.loadUrl(loadUrl);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// webView exists here because onCreate has already run.
		webView.restoreState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_web, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_scroll_top:
            	webView.scrollTo(0, 0);
            	return true;
        	default:
        		return false;
        }
    }
	
	@Override
	public void onPause() {
		// Applies the pull-out transition whenever the activity pauses.
		overridePendingTransition(R.anim.hold, R.anim.pull_out);
		// Paired with startSync in onResume, so cookies sync only while the activity is in front.
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	public WebViewClient webViewClient = new WebViewClient() {
		@Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        progressBar.setVisibility(View.GONE);
	        Uri uri = Uri.parse(url);
	    }
		
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means this code handled the URL and the WebView does not load it;
			// false lets the WebView load it.
			Uri uri = Uri.parse(url);
			// TextUtils.equals returns false for a null path, so URLs without a path fall through
			// to the next checks.
			if (TextUtils.equals(uri.getPath(), CLOSE_PATH)) {
				finish();
				return true;
			}
			// YouTube and Google Play links open outside the web view
			if (TextUtils.equals(uri.getHost(), YOUTUBE_HOST)
					|| TextUtils.equals(uri.getHost(), GOOGLE_PLAY_HOST)) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			if (TextUtils.equals(uri.getPath(), CALENDAR_CLOSE_PATH)) {
				// Calendar integration is marked on and the account is saved before the activity
				// closes.
				GQAccount currentAccount = WelteMexSharedPrefs.getCurrentAccount(getApplicationContext());
				currentAccount.settings_calendarIntegration = true;
				WelteMexSharedPrefs.saveAccount(getApplicationContext(), currentAccount);
				finish();
				return true;
			}
			return false;
		}
	};
}
