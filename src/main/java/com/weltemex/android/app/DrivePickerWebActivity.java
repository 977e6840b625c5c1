/*
 * Hosts a web Drive picker in a WebView and returns the chosen attachment to the caller. onCreate
 * loads the URL from the LOAD_URL extra only when it is https on the site's host. It exposes
 * DrivePickerJSInterface to the page as "WebView" and enables cookies. The page then calls
 * onFileSelected, onPickerShown or close through that bridge. Links to other hosts leave the
 * WebView and open in whatever activity handles them.
 */
package com.weltemex.android.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.weltemex.android.app.util.DriveUtils;
import com.weltemex.android.app.util.LogUtils;

public class DrivePickerWebActivity extends BaseActivity {

    public static final String LOG_TAG = LogUtils.makeLogTag(MainActivity.class);
    public static final String LOAD_URL = "loadUrl";

    public WebView webView;
    public ProgressBar progressBar;

    public static final String EXTRA_RESPONSE_DRIVE_ATTACHMENT = "responseDriveAttachment";

    public WebViewClient webViewClient = new WebViewClient() {

        @Override public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // The spinner is hidden after any page finishes loading, including later navigations.
            progressBar.setVisibility(View.GONE);
            Uri uri = Uri.parse(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest request) {
            // Check if host is same as host of web page
            if("www.tasks.example".equals(request.getUrl().getHost()))
            {
                // Let the host (WebView) handle the link
                return false;
            }
            else
            {
                // Otherwise, the link is not for a page on the site, so launch another Activity that handles URLs
                final Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());

                startActivity(intent);

                return true;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        setContentView(R.layout.activity_web_drive_picker);

        String url = getIntent().getStringExtra(LOAD_URL);
        progressBar = findViewById(R.id.load_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.activity_webview_drive_picker);
        // Turns off password saving and zoom controls; the wide viewport lets the page's viewport
        // meta tag set the width.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        // The bridge is registered before any page loads, so scripts on the first page can already
        // call it.
        webView.addJavascriptInterface(new DrivePickerJSInterface(this), "WebView");

        webView.setWebViewClient(webViewClient);

        // Enable cookies, including third-party cookies, for the picker WebView
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // On recreation the page is brought back by onRestoreInstanceState instead of being loaded
        // again.
        if (savedInstanceState == null) {
            if (isPickerUrl(url)) {
                webView.loadUrl(url);
            } else {
                LogUtils.LOGV(LOG_TAG, "Picker URL not loaded: " + url);
                finish();
            }
        }
    }

    /**
     * Accepts only https URLs whose host equals the site's host exactly. A null URL fails, so a
     * missing extra closes the activity.
     */
    private static boolean isPickerUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && "www.tasks.example".equals(uri.getHost());
    }

    /**
     * Called from the page's script through the bridge with a JSON string. The result is RESULT_OK
     * in every case; if parsing throws, the extra carries null.
     */
    public void onFileSelected(String response){
        String attachmentJsonString = null;

        try{
            attachmentJsonString = DriveUtils.getAttachmentFromJson(response).toJsonString();
        } catch (Exception e){
            LogUtils.LOGV(LOG_TAG, "Error parsing attachment: " + e.getMessage());
        }

        Intent result = new Intent();
        result.putExtra(EXTRA_RESPONSE_DRIVE_ATTACHMENT, attachmentJsonString);
        setResult(RESULT_OK, result);

        finish();
    }

    public void onPickerShown(){
        return;
    }

    @Override
    public void onPause() {
        // Sets the exit slide when leaving and pauses cookie syncing until onResume restarts it.
        overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webView.restoreState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history and state go into the same bundle that onRestoreInstanceState
        // reads back.
        webView.saveState(outState);
    }
}
