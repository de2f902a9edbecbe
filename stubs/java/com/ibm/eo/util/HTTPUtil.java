// Stand-in for the IBM EO core's com.ibm.eo.util.HTTPUtil, which is not served here.
// The cookie helpers work on the WebView cookie store, as TealeafEOLifecycleObject.postResponse expects.
package com.ibm.eo.util;

import android.webkit.CookieManager;

public final class HTTPUtil {
    private HTTPUtil() {}

    public static CookieManager getCookieManagerInstance() {
        return CookieManager.getInstance();
    }

    /** Returns the value without surrounding white space, "" for null. */
    public static String validateData(String data) {
        return data == null ? "" : data.trim();
    }

    public static void syncCookieSyncManagerInstance() {
        CookieManager.getInstance().flush();
    }
}
