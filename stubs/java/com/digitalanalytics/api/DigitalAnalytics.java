// Stand-in for the Digital Analytics SDK's com.digitalanalytics.api.DigitalAnalytics (not served here).
// Plain: it keeps the session in memory and sends nothing.
package com.digitalanalytics.api;

import android.content.Context;

import java.util.Map;
import java.util.UUID;

public final class DigitalAnalytics {
    private static volatile String sessionId;

    private DigitalAnalytics() {}

    public static void startNewSession(Context context) {
        sessionId = UUID.randomUUID().toString();
    }

    public static void fireElement(String elementId, String category, Map<String, String> attributes) {
    }

    public static void firePageview(String pageId, String category, Map<String, String> attributes) {
    }

    public static String getSessionId() {
        return sessionId;
    }
}
