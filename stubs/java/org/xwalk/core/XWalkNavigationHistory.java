// Stand-in for Crosswalk's XWalkNavigationHistory: the back/forward history of an XWalkView,
// read from and moved in the WebView the stand-in view holds.
package org.xwalk.core;

import android.webkit.WebView;

public final class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void navigate(Direction direction, int steps) {
        webView.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
    }
}
