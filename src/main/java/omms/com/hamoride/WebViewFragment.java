/*
 * Overlays a web page on the main activity's fragment_container. The page has a title bar whose
 * icon closes it. show() stores the URL and title, adds the fragment and puts it on the back
 * stack. onCreateView then builds the WebView and loads the page. HamoWebViewClient routes tel:
 * links, shows the progress dialog while each page loads, and hands the key listener to the
 * WebView. The back key steps through page history and, at the first page, calls dismiss().
 * dismiss() flushes cookies, pops the back stack and reports a screen to analytics. The action bar
 * is hidden while the fragment lives and is shown again in onDestroy.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ProgressView;

/**
 * Overlay fragment showing a web page in an android.webkit.WebView under a title bar; the WebView
 * twin of XWalkViewFragment. It is opened with show() and closed with dismiss(), which pops it
 * from the back stack. The WebView shares the platform CookieManager with ServiceManager, so no
 * cookies are copied; they are only flushed on pause and on dismiss.
 */
public class WebViewFragment extends BaseFragment {

    private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

    /**
     * MainActivity looks this fragment up under "WebViewActivity" to hide the action bar, to pop
     * it on logout and home, and to ignore the back key while it is shown.
     */
    public static final String TAG = "WebViewActivity";

    /**
     * Set by show() before the transaction commits and read in onCreateView, so a fragment opened
     * without show() loads null and shows no title.
     */
    private String baseUrl;

    private String stationName;

    private TextView titleView;

    private ImageButton iconButton;

    private View.OnClickListener iconButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private WebView webView;

    private ProgressView progress;

    /**
     * A download the WebView cannot render is handed to another app as an ACTION_VIEW intent with
     * the URL and the reported MIME type.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            startActivity(intent);
        }
    };

    public static WebViewFragment newInstance() {
        WebViewFragment webViewFragment = new WebViewFragment();
        return webViewFragment;
    }

    /**
     * Hides the action bar so the overlay's own title bar stands alone. onDestroy shows the action
     * bar again.
     */
    @Override
    public void onActivityCreated(final Bundle saveInstance) {
        super.onActivityCreated(saveInstance);
        LogUtils.d(TAG, "onActivityCreated()");
        ((MainActivity) getActivity()).hideActionBar(true);
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Cookie Manager
        ServiceManager.forceSyncCookie(getActivity());

        if (webView != null) {
            // pauseTimers acts on every WebView in the process, so onResume must call resumeTimers
            // to undo it.
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog is built on resume only when none is held in progress yet.
        if (progress == null) {
            progress = new ProgressView(getActivity());
            progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Set on every resume, whether the dialog was just built or kept from before.
        progress.setCancelable(false);

        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed before the fragment's own teardown. The action bar is then
        // shown again for the screen underneath.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
        ((MainActivity) getActivity()).hideActionBar(false);
    }

    class HamoWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: goes to the dialer and returns true. http and https take the base class result.
            // Any other scheme returns false, so the WebView loads it itself.
            boolean ret = false;
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // The WebView cannot load tel: itself, so the URL is reported as handled.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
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
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissProgress();
            // After each page, the WebView becomes focusable, takes focus and gets onKeyListener.
            // This way the back key still reaches the fragment while the WebView holds focus, not
            // only while the root view does.
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(onKeyListener);
            view.requestFocus();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "onReceivedError()");
            LogUtils.d(TAG, "errorCode = " + errorCode);
            LogUtils.d(TAG, "description = " + description);
            LogUtils.d(TAG, "failingUrl = " + failingUrl);
            // An ERROR_UNKNOWN with history behind it goes back one page instead of showing the
            // error. Other codes, or an error on the first page, take the default handling.
            if (webView.canGoBack() && WebViewClient.ERROR_UNKNOWN == errorCode) {
                webView.goBack();
            } else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }
    }

    /**
     * Show Progress Dialog
     */
    @Override
    public void showProgress() {
        if (progress != null) {
            progress.show();
            progress.setCancelable(false);
        } else {
            progress = new ProgressView(getActivity());
            progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.show();
            progress.setCancelable(false);
        }
    }

    /**
     * Dismiss Progress Dialog
     */
    @Override
    public void dismissProgress() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance) {
        LogUtils.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.webview_fragment, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(stationName);

        // The root view holds focus with onKeyListener until the first page finishes and the
        // WebView takes over.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(onKeyListener);
        view.requestFocus();

        iconButton = (ImageButton) view.findViewById(R.id.icon);
        iconButton.setOnClickListener(iconButtonClickListener);

        //WebView
        webView = (WebView) view.findViewById(R.id.web_view);
        // Pages run scripts as they do in Crosswalk, where JavaScript is always on.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setDownloadListener(downloadListener);
        webView.setWebViewClient(new HamoWebViewClient());

        // Loading starts as soon as the view exists, with the client already set, so the first
        // page start shows the dialog.
        webView.loadUrl(baseUrl);

        return view;
    }

    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Back is acted on only at ACTION_UP but consumed at both down and up, so neither
            // event reaches the activity. With history it steps back one page; otherwise it closes
            // the overlay. Other keys go to the WebView's own handlers, and their result says
            // whether the key was consumed.
            boolean ret = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    LogUtils.d(TAG, "onKeyDown()");
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                }
                ret = true;
            } else {
                ret = event.getAction() == KeyEvent.ACTION_UP ? webView.onKeyUp(keyCode, event) : webView.onKeyDown(keyCode, event);
            }
            return ret;
        }
    };

    /**
     * Adds this fragment under TAG and records the transaction on the back stack under the same
     * name. This lets dismiss() pop it and the activity find it. A plain commit() throws if the
     * activity has already saved its state, so this must run before that.
     */
    public void show(Activity activity, String url, String stationName) {
        baseUrl = url;
        this.stationName = stationName;
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, this, TAG);

        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(TAG);
        ft.commit();
    }

    public void dismiss() {
        // Does nothing when no fragment is registered under TAG. Otherwise it pops the top back
        // stack entry, which is this overlay when show() added it last.
        if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
            // Cookies set by the pages are flushed to storage before the fragment is popped.
            ServiceManager.forceSyncCookie(getActivity());
            getActivity().getFragmentManager().popBackStack();
            // When the user holds no EV reservation, the vehicle reservation screen is reported to
            // analytics as the screen the user returns to.
            if (!AppModel.hasEvReservation(getActivity())) {
                googleAnalyticsManager.sendScreenTracking(getActivity(), GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
            }
        }
    }

}
