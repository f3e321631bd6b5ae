/*
 * Shows a page in a HailoWebView, either from the extra_key_url address or from the
 * extra_key_webpage HTML, with an optional title from a string resource. With
 * extra_key_activity_load_once the page loads once in onCreate; otherwise loadPage runs on every
 * onResume. The back action steps through the web history before closing the activity.
 */
package com.renmelia.driver.activities;

import android.content.Intent;
import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.ui.HailoWebView;

public class WebviewActivity extends BaseActivity {

    private static final String TAG = WebviewActivity.class.getSimpleName();

    private HailoWebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webview = (HailoWebView) findViewById(R.id.webview);

        // -1 marks a missing title extra.
        int title = getIntent().getIntExtra("extra_key_activity_title", -1);
        if (title != -1) {
            setToolbarTitle(title);
        }

        if (getIntent().getBooleanExtra("extra_key_activity_load_once", false)) {
            loadPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!getIntent().getBooleanExtra("extra_key_activity_load_once", false)) {
            loadPage();
        }
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    protected String getUrl() {
        final Intent intent = getIntent();
        return intent.hasExtra("extra_key_url") ? intent.getStringExtra("extra_key_url") : null;
    }

    private void loadPage() {
        final Intent intent = getIntent();
        // The URL extra wins when both extras are present, and having neither throws.
        if (intent.hasExtra("extra_key_url")) {
            String url = getUrl();
            // Skips the load when the view's current address already contains the requested one,
            // so repeated resumes keep the page and its history.
            if (url != null
                    && (webview.getUrl() == null || !webview.getUrl().contains(url))) {
                webview.loadUrl(url);
            }
        } else if (intent.hasExtra("extra_key_webpage")) {
            webview.loadHtml(getIntent().getStringExtra("extra_key_webpage"));
        } else {
            throw new IllegalArgumentException("must provide at least one extra : EXTRA_KEY_URL OR EXTRA_KEY_WEBPAGE");
        }
    }

    /**
     * Defaults to true when the caller sets no extra.
     */
    public boolean isClosable() {
        return getIntent().getBooleanExtra("extra_key_activity_closable", true);
    }
}
