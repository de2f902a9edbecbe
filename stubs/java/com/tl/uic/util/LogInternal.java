// Stand-in for the Tealeaf capture SDK's logger com.tl.uic.util.LogInternal (not served here). Writes to logcat only.
package com.tl.uic.util;

import android.util.Log;

public final class LogInternal {
    private LogInternal() {}

    public static void logException(Throwable t, String message) {
        Log.e("Tealeaf", message, t);
    }
}
