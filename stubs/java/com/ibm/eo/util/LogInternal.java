// Stand-in for the IBM EO core's logger com.ibm.eo.util.LogInternal, which is not served here.
// Writes to logcat only.
package com.ibm.eo.util;

import android.util.Log;

public final class LogInternal {
    private static final String TAG = "EOCore";

    private LogInternal() {}

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logException(String moduleName, Throwable t) {
        Log.e(TAG, moduleName + ": " + t, t);
    }

    public static void logException(String moduleName, Throwable t, String message) {
        Log.e(TAG, moduleName + ": " + message, t);
    }
}
