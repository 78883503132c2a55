// Stand-in for Crosswalk's XWalkNavigationHistory: the history of an XWalkView, read from and
// moved back in the WebView the stand-in view holds. BACKWARD is the only direction, as the app
// uses no other.
package org.xwalk.core;

import android.webkit.WebView;

public final class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD
    }

    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void navigate(Direction direction, int steps) {
        webView.goBackOrForward(-steps);
    }
}
