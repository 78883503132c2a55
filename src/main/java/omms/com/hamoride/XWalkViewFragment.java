/*
 * Embeds the same XWalkView browser as a fragment over fragment_container in MainActivity, with a
 * title showing a station name and a close icon. show() stores the URL and name, then adds the
 * fragment on the back stack. onCreateView copies platform cookies into the XWalk store and loads
 * the URL. onPause and dismiss() copy XWalk cookies back and request a forced sync. The action bar
 * is hidden while the fragment is alive and restored on destroy. Back is handled by a key
 * listener: it steps back one page, or dismisses the fragment when there is no history. dismiss()
 * pops the back stack and, when AppModel reports no EV reservation, sends a "VehicleReservation"
 * screen view to analytics.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageButton;
import android.widget.TextView;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ProgressView;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkDownloadListener;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class XWalkViewFragment extends BaseFragment {

    /**
     * Singleton used only in dismiss() to report the screen shown after closing.
     */
    private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

    public static final String TAG = XWalkViewFragment.class.getSimpleName();

    /**
     * Set by show() before the transaction commits, or restored in onCreate after recreation;
     * onCreateView reads it.
     */
    private String baseUrl;

    private String stationName;

    private TextView titleView;

    private ImageButton iconButton;

    /**
     * The close icon takes the same path as back with empty history.
     */
    private View.OnClickListener iconButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    private XWalkView webView;

    private ProgressView progress;

    /**
     * Same hand-off as the activity: the download URL and mime type go to another app through
     * ACTION_VIEW.
     */
    private XWalkDownloadListener downloadListener = new XWalkDownloadListener(getActivity()) {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            startActivity(intent);
        }
    };

    /**
     * No arguments are set, so the URL and title reach the fragment through show() and are kept
     * in the saved instance state.
     */
    public static XWalkViewFragment newInstance() {
        XWalkViewFragment xWalkViewFragment = new XWalkViewFragment();
        return xWalkViewFragment;
    }

    @Override
    public void onActivityCreated(final Bundle saveInstance) {
        super.onActivityCreated(saveInstance);
        // The host must be MainActivity; any other host makes this cast throw ClassCastException.
        LogUtils.d(TAG, "onActivityCreated()");
        ((MainActivity) getActivity()).hideActionBar(true);
    }

    @Override
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        if (saveInstance != null) {
            // Only restored when recreated from saved state; on a first start the fields keep what
            // show() put there.
            baseUrl = saveInstance.getString("baseUrl");
            stationName = saveInstance.getString("stationName");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated fragment reloads the same starting page and title.
        outState.putString("baseUrl", baseUrl);
        outState.putString("stationName", stationName);
    }

    @Override
    public void onPause() {
        super.onPause();

        //Cookie Manager
        String url = webView.getUrl();
        // Uses the current page URL, so cookies from pages navigated to later are copied back.
        syncCookieManager(getActivity(), url);

        if (webView != null) {
            webView.pauseTimers();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dialog is built on resume only when none is held in progress yet.
        if (progress == null) {
            // Same full-window, non-dimming, non-cancelable setup as showProgress uses when it
            // builds the dialog itself.
            progress = new ProgressView(getActivity());
            progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            progress.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progress.setCancelable(false);
        }

        if (webView != null) {
            webView.resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The view is destroyed before super, and the action bar is shown again afterwards
            // through the MainActivity cast.
            webView.onDestroy();
        }
        super.onDestroy();
        ((MainActivity) getActivity()).hideActionBar(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult()");
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    class HamoXWalkResourceClient extends XWalkResourceClient {
        public HamoXWalkResourceClient(XWalkView view) {
            super(view);
        }

        /**
         * Same routing as the activity's client: tel: goes to the dialer, http and https use the
         * base decision, and other schemes return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
            boolean ret = false;
            // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
            // The link is consumed here, so the view does not load it.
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
        public void onLoadStarted(XWalkView view, String url) {
            super.onLoadStarted(view, url);
            showProgress();
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            dismissProgress();
            // After each load the listener is attached to the web view and focus moved to it, so
            // key events reach onKeyListener while the page holds focus.
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(onKeyListener);
            view.requestFocus();
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            LogUtils.d(TAG, "onReceivedError()");
            LogUtils.d(TAG, "errorCode = " + errorCode);
            LogUtils.d(TAG, "description = " + description);
            LogUtils.d(TAG, "failingUrl = " + failingUrl);
            XWalkNavigationHistory history = webView.getNavigationHistory();
            // Steps back one page only for ERROR_UNKNOWN when history exists; otherwise the base
            // handler runs.
            if (history.canGoBack() && XWalkResourceClient.ERROR_UNKNOWN == errorCode) {
                history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
            } else {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
            }
        }
    }

    /**
     * Show Progress Dialog
     */
    @Override
    public void showProgress() {
        // Overrides BaseFragment; builds the dialog on the hosting activity if onResume has not
        // built one yet.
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

    /**
     * Cookieの同期を行う
     *
     * @param context コンテキスト
     * @param url     Cookieを同期するURL
     */
    private void syncCookieManager(Context context, String url) {

        XWalkCookieManager xWalkCookieManager = new XWalkCookieManager();
        xWalkCookieManager.setAcceptCookie(true);
        String allCookies = xWalkCookieManager.getCookie(url);

        CookieManager cookieManager = CookieManager.getInstance();

        // Null or empty cookie strings copy nothing and skip the forced sync.
        if (allCookies != null && !allCookies.isEmpty()) {

            // "a=1; b=2" becomes "a=1" and "b=2", each set on the platform CookieManager for the
            // same URL.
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
        // Every XWalk cookie is cleared first, so only the platform cookies for baseUrl remain.
        xWalkCookieManager.removeAllCookie();
        if (allCookies != null && !allCookies.isEmpty()){
            // Splitting on ";" leaves a leading space on each piece after the first, e.g. " b=2".
            String[] cookies = allCookies.split(";");
            for (String cookie : cookies) {
                xWalkCookieManager.setCookie(url, cookie);
            }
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
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.xwalk_fragment, container, false);

        titleView = (TextView) view.findViewById(R.id.title);
        // stationName and baseUrl come from show() or, after recreation, from the saved state.
        titleView.setText(stationName);

        // The root view takes focus so back presses reach onKeyListener before the page has
        // finished loading.
        view.setFocusableInTouchMode(true);
        view.setOnKeyListener(onKeyListener);
        view.requestFocus();

        iconButton = (ImageButton) view.findViewById(R.id.icon);
        iconButton.setOnClickListener(iconButtonClickListener);

        //XWalkView
        webView = (XWalkView) view.findViewById(R.id.webView);
        webView.setDownloadListener(downloadListener);
        webView.setResourceClient(new HamoXWalkResourceClient(webView));

        //XWalkCookieManger に CookieManger の値を移す
        syncXWalkCookieManager(baseUrl);

        // Cookies are copied just before this load so the first request carries them.
        webView.load(baseUrl, null);

        return view;
    }

    /**
     * Back is consumed on both down and up but acts only on ACTION_UP, so one press steps back, or
     * dismisses, exactly once.
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean ret = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    LogUtils.d(TAG, "onKeyDown()");
                    XWalkNavigationHistory history = webView.getNavigationHistory();
                    if (history.canGoBack()) {
                        history.navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                    } else {
                        dismiss();
                    }
                }
                ret = true;
            } else {
                // Other keys are forwarded to the web view by action, because this listener
                // intercepts them before the view's own key handling.
                ret = event.getAction() == KeyEvent.ACTION_UP ? webView.onKeyUp(keyCode, event) : webView.onKeyDown(keyCode, event);
            }
            return ret;
        }
    };

    /**
     * Fields are set before commit so onCreateView finds them; addToBackStack lets dismiss()
     * remove the fragment with popBackStack.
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
        // Acts only while a fragment with TAG is registered; cookies are copied back for baseUrl,
        // the starting URL, before popping.
        if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
            syncCookieManager(getActivity(), baseUrl);
            getActivity().getFragmentManager().popBackStack();
            // The screen view is sent only when AppModel reports no EV reservation for this
            // context.
            if (!AppModel.hasEvReservation(getActivity())) {
                googleAnalyticsManager.sendScreenTracking(getActivity(), GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
            }
        }
    }

}
