/*
 * Loads the page named by the intent's "URL" extra and keeps the user inside it. HamoWebViewClient
 * sends tel: links to the dialer, shows the progress dialog from each page start to its finish,
 * and steps back on an unknown error. The activity lifecycle pauses and resumes WebView timers and
 * flushes cookies when the activity leaves the screen. The back key walks the page history before
 * it closes the activity.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ProgressView;

/**
 * Full-screen android.webkit.WebView page for the URL in the "URL" extra; the WebView twin of
 * XWalkViewActivity. The WebView shares the platform CookieManager with ServiceManager, so no
 * cookies are copied; they are only flushed on pause.
 */
public class WebViewActivity extends Activity {
    public static final String TAG = "WebViewActivity";

    private WebView webView;
    private ProgressView progress;

    /**
     * A download the WebView cannot render is handed to another app as an ACTION_VIEW intent that
     * carries the URL and the reported MIME type.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //No Title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //Layout
        setContentView(R.layout.webview_page);

        //WebView
        webView = (WebView) findViewById(R.id.web_view);
        // Pages run scripts as they do in Crosswalk, where JavaScript is always on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener(downloadListener);
        // The client is set before loadUrl, so the first page load already goes through its link
        // routing and progress callbacks.
        webView.setWebViewClient(new HamoWebViewClient());

        //URL
        String url = getIntent().getStringExtra("URL");
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Cookie Manager
        // Cookies set during the session are flushed from the platform CookieManager to storage.
        ServiceManager.forceSyncCookie(getApplicationContext());

        if (webView != null) {
            // pauseTimers stops layout, parsing and JavaScript timers for every WebView in the
            // process, not only this one, so onResume must undo it with resumeTimers.
            webView.pauseTimers();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        dismissProgress();
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown()");
        // Back with history steps back one page and consumes the key. With no history, or for any
        // other key, the default handling runs, and for back that finishes the activity.
        if (null != webView && KeyEvent.KEYCODE_BACK == keyCode) {

            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    class HamoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // There are three cases. tel: goes to the dialer and returns true. http and https take
            // the base class result. Any other scheme returns false, which leaves the WebView to
            // load it itself.
            boolean ret = false;
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. The WebView cannot load tel: itself, so the URL is reported as handled.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Only logged, so a tel: link on a device without a dialer does nothing
                    // visible.
                    LogUtils.d(TAG, "no dialer for " + url);
                }
                ret = true;
            } else {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    ret = super.shouldOverrideUrlLoading(view, url);
                } else {
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page start, including redirects and history steps, shows the dialog again.
            // showProgress builds the dialog if onPostCreate has not run yet.
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "onReceivedError()");
            LogUtils.d(TAG, "errorCode = " + errorCode);
            LogUtils.d(TAG, "description = " + description);
            LogUtils.d(TAG, "failingUrl = " + failingUrl);
            // An ERROR_UNKNOWN on a page that was reached from another one returns to the previous
            // page instead of showing the error. Any other code, or an error on the first page,
            // falls through to the default handling.
            if (webView.canGoBack() && WebViewClient.ERROR_UNKNOWN == errorCode) {
                webView.goBack();
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stretched to full screen with no dimming behind it, and non-cancelable, so the back key
        // cannot close it while a page loads.
        progress = new ProgressView(this);
        progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progress.setCancelable(false);
    }


    /**
     * Show Progress Dialog
     */
    public void showProgress() {
        if (progress != null) {
            progress.show();
            progress.setCancelable(false);
        } else {
            progress = new ProgressView(this);
            progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.show();
            progress.setCancelable(false);
        }
    }

    /**
     * Dismiss Progress Dialog
     */
    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }
}
