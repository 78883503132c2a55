/*
 * Shows one web page full screen, with no title bar, in an XWalkView. The page URL comes from the
 * "URL" intent extra. Before the first load, cookies for that URL are copied from the platform
 * CookieManager into the XWalk cookie store. On each pause, the XWalk cookies for the current page
 * are copied back, and a forced sync is requested through ServiceManager. A nested resource client
 * sends tel: links to the dialer, shows a blocking progress dialog while pages load, and steps
 * back one page on unknown load errors. The back key walks the page history before falling through
 * to the default Activity handling.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;

import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ProgressView;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class XWalkViewActivity extends Activity {
    public static final String TAG = "XWalkViewActivity";

    private XWalkView webView;
    private ProgressView progress;

    /**
     * Downloads are not saved by the view; the URL and reported mime type are passed in an
     * ACTION_VIEW intent for another app to open.
     */
    private XWalkDownloadListener downloadListener = new XWalkDownloadListener(this) {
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
        setContentView(R.layout.xwalk_page);

        //XWalkView
        webView = (XWalkView) findViewById(R.id.webView);
        webView.setDownloadListener(downloadListener);
        // The resource client is created with this view, and its callbacks drive the progress
        // dialog and tel: handling below.
        webView.setResourceClient(new HamoXWalkResourceClient(webView));

        //URL
        String url = getIntent().getStringExtra("URL");
        //Cookie Synchronize
        syncXWalkCookieManager(url);
        // Cookies are copied before this call so the first request already carries them; the null
        // second argument supplies no inline content, so the URL itself is fetched.
        webView.load(url, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Cookie Manager
        String url = webView.getUrl();
        // Uses the page now shown rather than the starting URL, so cookies set by pages reached
        // later are copied back too.
        syncCookieManager(getApplicationContext(), url);

        if (webView != null) {
            // JavaScript timers are paused here and resumed in onResume, so they run only while
            // the activity is in the foreground.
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
        // The dialog is dismissed before the activity goes away so its window is not left attached
        // to a finishing activity.
        dismissProgress();
        if (webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (webView != null) {
            webView.onNewIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown()");
        if (null != webView && KeyEvent.KEYCODE_BACK == keyCode) {

            XWalkNavigationHistory history = webView.getNavigationHistory();
            // Back is passed to the view only when there is a page to return to; with no history
            // it reaches the Activity's own handling.
            if (history.canGoBack()) {
                return webView.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult()");
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inner class, so it can reach the activity's startActivity, progress dialog and webView
     * field.
     */
    class HamoXWalkResourceClient extends XWalkResourceClient {
        public HamoXWalkResourceClient(XWalkView view) {
            super(view);
        }

        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            boolean ret = false;
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. The method returns true so the view does not load the tel link.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.d(TAG, "no dialer for " + url);
                }
                ret = true;
            } else {
                // Only http and https use the base decision; any other scheme returns false and is
                // left for the view to load itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    ret = super.shouldOverrideUrlLoading(view, url);
                } else {
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
            showProgress();
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            dismissProgress();
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "onReceivedError()");
            LogUtils.d(TAG, "errorCode = " + errorCode);
            LogUtils.d(TAG, "description = " + description);
            LogUtils.d(TAG, "failingUrl = " + failingUrl);
            XWalkNavigationHistory history = webView.getNavigationHistory();
            // Steps back one page only for ERROR_UNKNOWN when history exists; a failing first
            // page, or any other error code, goes to the base handler.
            if (history.canGoBack() && XWalkResourceClient.ERROR_UNKNOWN == errorCode) {
                history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            } else {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built after setContentView; the layout makes the dialog fill the window, and setFlags(0,
        // FLAG_DIM_BEHIND) clears that flag so the page behind is not darkened.
        progress = new ProgressView(this);
        progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        progress.setCancelable(false);
    }


    /**
     * Show Progress Dialog
     */
    public void showProgress() {
        // Also builds the dialog itself if it is still null when a load starts, with the same
        // full-window, non-dimming setup.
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

    /**
     * Cookieの同期を行う
     *
     * @param context アプリケーションコンテキスト
     * @param url     Cookieを同期するURL
     */
    private void syncCookieManager(Context context, String url) {

        XWalkCookieManager xWalkCookieManager = new XWalkCookieManager();
        xWalkCookieManager.setAcceptCookie(true);
        // getCookie returns every cookie for the URL as one string.
        String allCookies = xWalkCookieManager.getCookie(url);

        CookieManager cookieManager = CookieManager.getInstance();

        // With a null or empty string nothing is copied and no forced sync is requested.
        if (allCookies != null && !allCookies.isEmpty()) {

            // Splitting on "; " turns "a=1; b=2" into "a=1" and "b=2", each stored under the same
            // URL.
            String[] cookies = allCookies.split("; ");
            for (String cookie : cookies) {
                cookieManager.setCookie(url, cookie);
            }
            ServiceManager.forceSyncCookie(context);
        }
    }

    /**
     * WebViewのCookieManagerからWalkViewのCookieManagerへCookieを再設定を行う
     *
     * @param url Cookieを設定するURL
     */
    private void syncXWalkCookieManager(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String allCookies = cookieManager.getCookie(url);

        XWalkCookieManager xWalkCookieManager = new XWalkCookieManager();
        xWalkCookieManager.setAcceptCookie(true);
        // Every XWalk cookie, for all sites, is removed first, so afterwards the store holds only
        // the platform cookies for this URL.
        xWalkCookieManager.removeAllCookie();
        if (allCookies != null && !allCookies.isEmpty()){
            // Splitting on ";" turns "a=1; b=2" into "a=1" and " b=2"; the second piece keeps its
            // leading space.
            String[] cookies = allCookies.split(";");
            for (String cookie : cookies) {
                xWalkCookieManager.setCookie(url, cookie);
            }
        }
    }
}
