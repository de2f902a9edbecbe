// Stand-in for the Digital Analytics SDK's com.digitalanalytics.api.DigitalAnalytics (not served here).
// Plain: it keeps the session, the fired element events and page views in memory (getFiredElements(), getFiredPageviews()) and sends nothing.
package com.digitalanalytics.api;

import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DigitalAnalytics {
    private static final List<String[]> FIRED = new CopyOnWriteArrayList<>();
    private static final List<String[]> PAGE_VIEWS = new CopyOnWriteArrayList<>();
    private static volatile String sessionId;

    private DigitalAnalytics() {}

    public static void startNewSession(Context context) {
        sessionId = UUID.randomUUID().toString();
    }

    /** Records {elementId, category}; the attributes are not kept. */
    public static void fireElement(String elementId, String category, Map<String, String> attributes) {
        FIRED.add(new String[] {elementId, category});
    }

    /** Records a page view as {pageId, category}; the attributes are not kept. */
    public static void firePageview(String pageId, String category, Map<String, String> attributes) {
        PAGE_VIEWS.add(new String[] {pageId, category});
    }

    /** The page views fired so far, oldest first, each {pageId, category}. */
    public static List<String[]> getFiredPageviews() {
        return Collections.unmodifiableList(PAGE_VIEWS);
    }

    /** The element events fired so far, oldest first, each {elementId, category}. */
    public static List<String[]> getFiredElements() {
        return Collections.unmodifiableList(FIRED);
    }

    public static String getSessionId() {
        return sessionId;
    }
}
