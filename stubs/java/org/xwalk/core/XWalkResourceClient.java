// Stand-in for Crosswalk's XWalkResourceClient: told about page loads in an XWalkView. The
// stand-in XWalkView drives it from its WebView's WebViewClient; error codes are
// android.webkit.WebViewClient's ERROR_* codes.
package org.xwalk.core;

import android.webkit.WebViewClient;

public class XWalkResourceClient {
    public static final int ERROR_UNKNOWN = WebViewClient.ERROR_UNKNOWN;

    public XWalkResourceClient(XWalkView view) {
    }

    /** Return true to keep the view from loading {@code url}. By default the view loads it. */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description,
            String failingUrl) {
    }
}
