// Stand-in for the Tealeaf capture SDK's facade com.tl.uic.Tealeaf (not served here), written from its callers in
// com.tl.uic and SplashActivity. Plain: it keeps the session id, the extra headers and the current page, and turns
// screen and control events into messages for TLFCache, which posts them to the EOCore stand-in (kept in memory,
// sent nowhere). It captures no layouts, screenshots or gestures. MainApplication starts it with enable(application),
// which does with the project's own parts what the SDK's core does; disable() stops it until enable().
package com.tl.uic;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Spinner;

import com.ibm.eo.EOCore;
import com.tl.uic.app.ActivityLifecycleHandler;
import com.tl.uic.model.Control;
import com.tl.uic.model.IdType;
import com.tl.uic.model.PropertyName;
import com.tl.uic.model.Screenview;
import com.tl.uic.model.ScreenviewType;

import java.util.HashMap;
import java.util.UUID;

public final class Tealeaf {
    private static volatile boolean enabled = true;
    private static volatile String sessionId;
    private static volatile String currentLogicalPage;
    private static volatile Application application;
    private static volatile HashMap<String, String> additionalHeaders = new HashMap<>();

    private Tealeaf() {}

    /** Starts the SDK for the application: the Tealeaf module with its config assets, and the activity lifecycle handler. */
    public static void enable(Application app) {
        application = app;
        TealeafEOLifecycleObject.getInstance().init(app);
        app.registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
        enable();
    }

    public static void enable() {
        enabled = true;
        getCurrentSessionId();
    }

    /** Flushes everything queued, then stops capturing. */
    public static void disable() {
        terminate();
    }

    public static boolean terminate() {
        TLFCache.terminate();
        enabled = false;
        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isCaptureScreenContentsEnabled() {
        return true;
    }

    /** The current session id; the first call starts a session. */
    public static String getCurrentSessionId() {
        if (sessionId == null) {
            synchronized (Tealeaf.class) {
                if (sessionId == null) startSession();
            }
        }
        return sessionId;
    }

    public static void startSession() {
        startSession(UUID.randomUUID().toString().replace("-", "").toUpperCase());
    }

    public static void startSession(String id) {
        sessionId = id;
        TLFCache.resetCount();
    }

    public static String getCurrentLogicalPage() {
        return currentLogicalPage;
    }

    public static Application getApplication() {
        return application != null ? application : EOCore.getApplication();
    }

    /** A copy: changes reach the SDK only through setAdditionalHeaders. */
    public static HashMap<String, String> getAdditionalHeaders() {
        return new HashMap<>(additionalHeaders);
    }

    public static void setAdditionalHeaders(HashMap<String, String> headers) {
        additionalHeaders = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
    }

    public static String getLibraryVersion() {
        return "stand-in";
    }

    public static String getHttpXTealeafProperty() {
        return "Android/" + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The session cookie, e.g. "TLTSID=0A1B..." (the name is the CookieParam config item). */
    public static String getTLCookie(String domain) {
        return EOCore.getConfigItemString("CookieParam", TealeafEOLifecycleObject.getInstance()) + "=" + getCurrentSessionId();
    }

    /** Puts the session cookie into the WebView cookie store for the url. */
    public static void setTLCookie(String url) {
        CookieManager.getInstance().setCookie(url, getTLCookie(url));
    }

    /** A screen shown: queues a LOAD screenview for the page (the activity's class name when none is given). */
    public static void onResume(Activity activity, String logicalPage) {
        if (!enabled || activity == null) return;
        application = activity.getApplication();
        if (EOCore.getApplication() == null) EOCore.enable(application);
        currentLogicalPage = logicalPage != null ? logicalPage : activity.getClass().getSimpleName();
        TLFCache.addMessage(new Screenview(ScreenviewType.LOAD, currentLogicalPage));
    }

    /** A screen left: queues an UNLOAD screenview and posts the session's queue. */
    public static void onPause(Activity activity, String logicalPage) {
        if (!enabled || activity == null) return;
        TLFCache.addMessage(new Screenview(ScreenviewType.UNLOAD,
                logicalPage != null ? logicalPage : activity.getClass().getSimpleName()));
        TLFCache.flush(false);
    }

    public static void onDestroy(Activity activity, String logicalPage) {
    }

    public static void onPauseNoActivityInForeground() {
        if (enabled) TLFCache.flush(false);
    }

    public static void requestManualServerPost() {
        if (enabled) TLFCache.flush(false);
    }

    /** A control event (type 4) for the view, e.g. "Click". */
    public static void logEvent(View view, String eventType) {
        if (!enabled || view == null) return;
        TLFCache.addMessage(new Control(getPropertyName(view).getId(), view.getClass().getSimpleName(), eventType));
    }

    public static void logSpinnerEvent(View view, String eventType, Spinner spinner) {
        logEvent(spinner != null ? spinner : view, eventType);
    }

    public static void logDialogEvent(DialogInterface dialog, int which) {
        if (enabled) TLFCache.addMessage(new Control("dialogButton" + which, "alertButton", "Click"));
    }

    public static boolean logCustomEvent(String eventName) {
        return enabled;
    }

    public static boolean logCustomEvent(String eventName, HashMap<String, String> data, int logLevel) {
        return enabled;
    }

    public static void logScreenLayout(Activity activity, String logicalPage, int delayMs) {
    }

    public static void logScreenLayoutSetOnShowListener(Activity activity, Dialog dialog) {
    }

    public static void takeScreenShot(View view, String description) {
    }

    public static void registerFormField(View field, Activity activity) {
    }

    public static boolean dispatchTouchEvent(Activity activity, MotionEvent event) {
        return false;
    }

    /** The view's id: its resource entry name, else its number; the XPath lists the classes and child indexes from the root. */
    public static PropertyName getPropertyName(View view) {
        if (view == null) return null;
        String id = String.valueOf(view.getId());
        if (view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException ignored) {
                // not a resource id: keep the number
            }
        }
        StringBuilder xPath = new StringBuilder();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            int index = v.getParent() instanceof ViewGroup ? ((ViewGroup) v.getParent()).indexOfChild(v) : 0;
            xPath.insert(0, "[" + v.getClass().getSimpleName() + "," + index + "]");
        }
        return new PropertyName(id, IdType.ID, xPath.toString());
    }
}
