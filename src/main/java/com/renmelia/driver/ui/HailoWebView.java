/*
 * Wraps a WebView with a centred spinner that shows while a page loads and hides when the page
 * finishes or when local HTML is loaded. Each page start arms a 10 second timeout on
 * timeoutHandler, and finishing the page cancels it. The timeout firing, a load error or an SSL
 * error all lead to closeActivity, which finishes the hosting WebviewActivity only if it reports
 * itself closable. Subclasses can supply their own client through createWebviewClient.
 */
package com.renmelia.driver.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.renmelia.driver.activities.WebviewActivity;
import com.renmelia.utils.Log;

public class HailoWebView extends FrameLayout {

  private static final String TAG = HailoWebView.class.getSimpleName();
  private static final int TIMEOUT_MSG = 0;
  /**
   * In milliseconds, so a page that has not finished 10 seconds after starting triggers
   * closeActivity.
   */
  private static final int WEB_PAGE_TIMEOUT = 10000;
  protected WebView webView;
  private ProgressBar progressView;
  private Handler timeoutHandler;
  /**
   * The last HTML passed to loadHtml, so an identical repeat call does not reload. loadUrl clears
   * it so the same HTML can be shown again later.
   */
  private String lastHtml;

  public HailoWebView(Context context) {
    super(context);
    init();
  }

  public HailoWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public HailoWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  protected void init() {
    webView = new WebView(getContext());
    webView.setVisibility(View.INVISIBLE);
    progressView = new ProgressBar(getContext());
    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER;
    progressView.setLayoutParams(params);
    progressView.setIndeterminate(true);
    progressView.setVisibility(View.VISIBLE);

    addView(webView);
    addView(progressView);
    initWebView();
    // Created after initWebView, which is why onPageStarted and closeActivity check it for null.
    // The no-argument Handler binds to the looper of the thread running this constructor.
    timeoutHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == TIMEOUT_MSG) {
          closeActivity();
        }
      }
    };
  }

  protected void initWebView() {
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
    webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    webView.clearView();
    webView.getSettings().setSupportMultipleWindows(false);
    webView.getSettings().setSavePassword(false);
    webView.getSettings().setSupportZoom(false);
    setLongClickable(true);
    setClickable(true);
    requestFocus(View.FOCUS_DOWN);
    // Set on this layout, not on the WebView. It takes focus on press and release if focus is
    // missing, and returns false so the touch still reaches normal handling.
    setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
          if (!v.hasFocus()) {
            v.requestFocus();
          }
          break;
        default:
          break;
        }
        return false;
      }
    });
    webView.setWebViewClient(createWebviewClient());
  }

  public void loadUrl(String url) {
    lastHtml = null;
    webView.loadUrl(url);
  }

  public String getUrl() {
    return webView.getUrl();
  }

  public boolean canGoBack() {
    return webView.canGoBack();
  }

  public void goBack() {
    webView.goBack();
  }

  protected WebViewClient createWebviewClient() {
    return new HailoWebViewClient();
  }

  public void loadHtml(String data) {
    if (lastHtml == null || !lastHtml.equals(data)) {
      webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
      // The spinner is hidden as soon as the data is handed to the WebView.
      toggleProgressIndicator(View.GONE);
      lastHtml = data;
    }
  }

  private void closeActivity() {
    // Cancelling the pending timeout first stops it from calling closeActivity again later.
    if (timeoutHandler != null) {
      timeoutHandler.removeMessages(TIMEOUT_MSG);
    }

    // In any other host, or when the activity is not closable, nothing happens and the view stays
    // as it is.
    if (getContext() instanceof WebviewActivity
        && ((WebviewActivity) getContext()).isClosable()) {
      try {
        ((WebviewActivity) getContext()).finish();
      } catch (Exception e) {
        Log.e(TAG, "Failed to close the webview activity", e);
      }
    }
  }

  protected void toggleProgressIndicator(int progressBarVisibility) {
    progressView.setVisibility(progressBarVisibility);
    // GONE for the spinner shows the WebView; any other value, including INVISIBLE, hides the
    // WebView completely.
    webView.setVisibility(progressBarVisibility == View.GONE ? View.VISIBLE
        : View.GONE);
  }

  public class HailoWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      if (timeoutHandler != null) {
        timeoutHandler.removeMessages(TIMEOUT_MSG);
        // Removing the old message before sending a new one restarts the countdown on each page
        // start, so redirects each get the full 10 seconds and messages do not stack up.
        timeoutHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, WEB_PAGE_TIMEOUT);
      }
      toggleProgressIndicator(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      timeoutHandler.removeMessages(TIMEOUT_MSG);
      toggleProgressIndicator(View.GONE);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // The default WebViewClient response cancels the load with the failing certificate before
      // the activity is closed.
      super.onReceivedSslError(view, handler, error);
      closeActivity();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
        String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      closeActivity();
    }
  };
}
