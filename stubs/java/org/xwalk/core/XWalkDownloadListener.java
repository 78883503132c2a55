// Stand-in for Crosswalk's XWalkDownloadListener: told when a page in an XWalkView starts a
// download. The context may be null.
package org.xwalk.core;

import android.content.Context;

public abstract class XWalkDownloadListener {

    public XWalkDownloadListener(Context context) {
    }

    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength);
}
