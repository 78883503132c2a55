// Stand-in for Crosswalk's XWalkCookieManager. The stand-in XWalkView is a WebView, so its
// cookies are the platform's: every call hands on to android.webkit.CookieManager. (With
// real Crosswalk the two stores are separate; here removeAllCookie() also empties the
// platform store.)
package org.xwalk.core;

import android.webkit.CookieManager;

public final class XWalkCookieManager {

    public XWalkCookieManager() {
    }

    public void setAcceptCookie(boolean accept) {
        CookieManager.getInstance().setAcceptCookie(accept);
    }

    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public void removeAllCookie() {
        CookieManager.getInstance().removeAllCookies(null);
    }

    public void setCookie(String url, String value) {
        CookieManager.getInstance().setCookie(url, value);
    }
}
