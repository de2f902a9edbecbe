/*
 * Bridges page JavaScript in a WebView or XWalkView to the native capture library. Instances are
 * exposed to page script, which the registration script calls as tlBridge. Their annotated methods
 * pass messages, screenshots, session, config, header and custom-event requests on to Tealeaf,
 * TLFCache and EOCore. The static performDOMCapture and isTLTInitialized work in the other
 * direction: they inject script into a view, and that script calls back into setDCID or
 * setTLTInitialized. isTLTInitialized and setTLTInitialized share a static latch and map, so an
 * answer arrives in time only if the callback runs on another thread while the caller waits.
 */
package com.tl.uic.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ibm.eo.EOCore;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.TLFCache;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class JavaScriptInterface {

    /**
     * Only an Activity context lets screenCapture reach a window; any other context makes that
     * call only log.
     */
    private Context context;
    private String webViewId;
    /**
     * Set to true once the bridge registration script has been built; callers read it through
     * getHasLoaded.
     */
    private static Boolean hasLoaded = false;
    /**
     * The latch that isTLTInitialized waits on. It is replaced on each call and counted down by
     * setTLTInitialized, and being static it is shared by all views.
     */
    private static CountDownLatch tltSync = null;
    /**
     * Holds the latest initialized answer per web view ID. setTLTInitialized writes it, and
     * isTLTInitialized clears a view's entry before each check.
     */
    private static Map<String, Boolean> tltMap = new HashMap<String, Boolean>();

    /**
     * The context must be an Activity for screenCapture to work, and the ID is attached to every
     * message this bridge forwards.
     */
    public JavaScriptInterface(Context context, String webViewId){
        this.context = context;
        this.webViewId = webViewId;
    }

    public final Context getContext() {
        return this.context;
    }

    public final void setContext(Context param) {
        this.context = param;
    }

    public final String getWebViewId() {
        return this.webViewId;
    }

    public final void setWebViewId(String param) {
        this.webViewId = param;
    }

    public static Boolean getHasLoaded() {
        return hasLoaded;
    }

    public static void setHasLoaded(Boolean hasLoadedValue) {
        JavaScriptInterface.hasLoaded = hasLoadedValue;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void addMessage(String msg) {
        // Messages from page script are filed under this bridge's web view ID.
        TLFCache.addMessageFromJSBridge(msg, getWebViewId());
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void screenCapture() {
        try {
            // Taking a screenshot needs the activity's decor view. Any exception is logged and not
            // passed back to the script.
            if (context instanceof Activity) {
                View v = ((Activity) context).getWindow().getDecorView();
                Tealeaf.takeScreenShot(v, "jsScreenCapture");
                LogInternal.log("JavaScriptInterface:  screenCapture");
            } else {
                com.ibm.eo.util.LogInternal.log("JavaScriptInterface does not have an Activity context. Cannot take screenshot");
            }
        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: screenCapture issue.");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void enableTealeafFramework() {
        // Enabling happens only when the framework is off; the log line is written either way.
        if (Tealeaf.isEnabled() == false) {
            Tealeaf.enable();
        }
        LogInternal.log("JavaScriptInterface:  enable Tealeaf framework");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void disableTealeafFramework() {
        if (Tealeaf.isEnabled() == true) {
            Tealeaf.disable();
        }
        LogInternal.log("JavaScriptInterface:  disable Tealeaf framework");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void requestManualServerPost() {
        Tealeaf.requestManualServerPost();
        LogInternal.log("JavaScriptInterface:  request manual server post");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void startNewTLFSession() {
        Tealeaf.startSession();
        LogInternal.log("JavaScriptInterface:  start a new session");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String currentSessionId() {
        String sessionIdStr = Tealeaf.getCurrentSessionId();
        LogInternal.log("JavaScriptInterface:  get current session ID = " + sessionIdStr);
        return sessionIdStr;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean setConfigurableItem(String itemKey, String itemValue) {
        // A null or empty key is logged and answered with false. A valid key returns EOCore's
        // update result without logging.
        if ((itemKey != null) && (itemKey.length()>0)) {
            return EOCore.updateConfig(itemKey, itemValue, TealeafEOLifecycleObject.getInstance());
        }
        LogInternal.log(String.format("JavaScriptInterface:  setConfigurableItem(%s, %s)", itemKey, itemValue));
        return false;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String valueForConfigurableItem(String itemKey) {
        String itemValue = null;
        // Looks in the Tealeaf module config first and then falls back to EOCore's own config. A
        // null or empty key returns null.
        if ((itemKey != null) && (itemKey.length()>0)) {
            itemValue = EOCore.getConfigItemString(itemKey, TealeafEOLifecycleObject.getInstance());
            if (itemValue == null) {
                itemValue = EOCore.getConfigItemString(itemKey, EOCore.getInstance());
            }
        }
        LogInternal.log(String.format("JavaScriptInterface:  valueForConfigurableItem(%s)", itemKey));
        return itemValue;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String defaultValueForConfigurableItem(String itemKey) {
        String itemValue = null;
        if ((itemKey != null) && (itemKey.length()>0)) {
            // Uses exactly the same two lookups as valueForConfigurableItem.
            itemValue = EOCore.getConfigItemString(itemKey, TealeafEOLifecycleObject.getInstance());
            if (itemValue == null) {
                itemValue = EOCore.getConfigItemString(itemKey, EOCore.getInstance());
            }
        }
        LogInternal.log(String.format("JavaScriptInterface:  defaultValueForConfigurableItem(%s)", itemKey));
        return itemValue;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void addAdditionalHttpHeader(String headerKey, String headerValue) {
        // Adds to the existing additional headers, or to a new map when there are none, and stores
        // the result back. A repeated key overwrites its earlier value.
        HashMap<String, String> addlHeaders = Tealeaf.getAdditionalHeaders();
        if (addlHeaders == null) {
            addlHeaders = new HashMap<String, String>();
        }
        addlHeaders.put(headerKey, headerValue);
        LogInternal.log(String.format("JavaScriptInterface:  addAdditionalHttpHeader(%s, %s)", headerKey, headerValue));
        Tealeaf.setAdditionalHeaders(addlHeaders);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String eventName) {
        LogInternal.log(String.format("JavaScriptInterface:  logCustomEvent(%s)", eventName));
        return Tealeaf.logCustomEvent(eventName);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String eventName, String eventPropertiesJson) {

        // Uses EOCore's default log level when the page supplies none.
        int configLogLevel = EOCore.getDefaultLogLevel();
        return logCustomEvent(eventName,eventPropertiesJson,configLogLevel);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String eventName, String eventPropertiesJson, int logLevel) {
        // Each JSON property is read with getString, so numbers and booleans become their text
        // form. Malformed JSON is logged and returns false before any event is sent; for example,
        // '{"a":1}' yields the entry a to "1".
        HashMap<String, String> eventData = new HashMap<String, String>();
        try {
            JSONObject eventObject = new JSONObject(eventPropertiesJson);
            for (Iterator<String> iter = eventObject.keys(); iter.hasNext();) {
                String key = iter.next();
                eventData.put(key, eventObject.getString(key));
            }
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: logCustomEvent issue.");
            return false;
        }
        LogInternal.log(String.format(Locale.getDefault(), "JavaScriptInterface:  logCustomEvent(%s, %s, %d)", eventName, eventPropertiesJson, logLevel));
        return Tealeaf.logCustomEvent(eventName, eventData, logLevel);
    }


    /**
     * Marks the bridge as loaded and returns script that registers each callback with TLT. Every
     * callback calls the object exposed to page script as tlBridge, so the interface has to be
     * added under that name. logCustomEventBridge passes all three arguments, which selects the
     * three-argument logCustomEvent.
     */
    public final static String hybridBridgeRegisterCallback() {
        setHasLoaded(true);
        return "TLT.registerBridgeCallbacks([" +
                " {enabled: true, cbType: 'screenCapture',"+
                " cbFunction: function (){" +
                "tlBridge.screenCapture();" +
                "}}," +
                "{enabled: true, cbType: 'enableTealeafFramework',"+
                " cbFunction: function (){" +
                "tlBridge.enableTealeafFramework();" +
                "}}," +
                "{enabled: true, cbType: 'disableTealeafFramework',"+
                " cbFunction: function (){" +
                "tlBridge.disableTealeafFramework();" +
                "}}," +
                "{enabled: true, cbType: 'requestManualServerPost',"+
                " cbFunction: function (){" +
                "tlBridge.requestManualServerPost();" +
                "}}," +
                "{enabled: true, cbType: 'startNewTLFSession',"+
                " cbFunction: function (){" +
                "tlBridge.startNewTLFSession();" +
                "}}," +
                "{enabled: true, cbType: 'currentSessionId',"+
                " cbFunction: function (){" +
                "return tlBridge.currentSessionId()" +
                "}}," +
                "{enabled: true, cbType: 'setConfigurableItem',"+
                " cbFunction: function (configItem, value){" +
                "return tlBridge.setConfigurableItem(configItem, value);" +
                "}}," +
                "{enabled: true, cbType: 'valueForConfigurableItem',"+
                " cbFunction: function (configItem){" +
                "return tlBridge.valueForConfigurableItem(configItem);" +
                "}}," +
                "{enabled: true, cbType: 'defaultValueForConfigurableItem',"+
                " cbFunction: function (configItem){" +
                "return tlBridge.defaultValueForConfigurableItem(configItem);" +
                "}}," +
                "{enabled: true, cbType: 'addAdditionalHttpHeader',"+
                " cbFunction: function (key, value){" +
                "return tlBridge.addAdditionalHttpHeader(key, value);" +
                "}}," +
                "{enabled: true, cbType: 'logCustomEventBridge',"+
                " cbFunction: function (eventName, jsonData, logLevel){" +
                "return tlBridge.logCustomEvent(eventName, jsonData, logLevel);" +
                "}}," +
                "{enabled: true, cbType: 'messageRedirect',"+
                " cbFunction: function (data){" +
                "tlBridge.addMessage(data);" +
                "}}]);";
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final static String performDOMCapture(Object webViewObject, String parentLayoutId) {

        // The ID is resolved before the type checks and embedded in the script as a quoted
        // literal, together with parentLayoutId.
        String webViewId = getWebViewStringId(webViewObject);
        WebView wv = null;
        XWalkView xwv = null;
        if (webViewObject instanceof WebView) {
            wv = (WebView)webViewObject;
        } else if ("org.xwalk.core.XWalkView".equals(webViewObject.getClass().getName())) {
            xwv = (XWalkView)webViewObject;
        }

        // The script calls TLT.logDOMCapture when the page has it. It always reports back through
        // tlBridge.setDCID, with a null DCID when TLT or the method is missing.
        final String jsCommand = "function performDOMCapture() {" +
                "    var dcid = null;" +
                "    if (typeof TLT === \"undefined\") {" +
                "        console.log('TLT is undefined!');" +
                "    } else if (TLT.logDOMCapture === undefined) {" +
                "        console.log('Could not invoke TLT.logDOMCapture API!');" +
                "    } else {" +
                "        dcid = TLT.logDOMCapture(window.document, {});" +
                "        console.log('Native:logDOMCapture:' + dcid);" +
                "    } " +
                "    tlBridge.setDCID('" + webViewId + "', dcid, '" + parentLayoutId + "');" +
                "};performDOMCapture();";
        try {
            if (wv != null) {
                // API 19 and later run the script with evaluateJavascript; older versions load it
                // as a javascript: URL. A view of any other type leaves both references null, and
                // the resulting exception is only logged.
                if (Build.VERSION.SDK_INT >= 19) {
                    wv.evaluateJavascript("javascript:" + jsCommand, null);
                } else {
                    wv.loadUrl("javascript:" + jsCommand);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 19) {
                    xwv.evaluateJavascript("javascript:" + jsCommand, null);
                } else {
                    xwv.load("javascript:" + jsCommand, null);
                }
            }
        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: performDOMCapture issue.");
        }
        // Always returns null; the DCID arrives later through setDCID.
        return null;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void setDCID(String webViewId, String dcid, String parentLayoutId) {
        try {
            // Stores the DCID that page script reported for the given view and parent layout.
            // Errors are logged, not thrown back to the script.
            TLFCache.setDCID(dcid, webViewId, parentLayoutId);
            LogInternal.log("WebView Id is: " + webViewId + ", DCID value is: " + dcid + ", parentLayoutId value is: " + parentLayoutId);

        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: setDCID issue.");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final static Boolean isTLTInitialized(Object webViewObject) {
        Boolean result = false;
        // A fresh latch with a count of one for each call; setTLTInitialized counts it down when
        // the page answers.
        tltSync = new CountDownLatch(1);

        String webViewId = getWebViewStringId(webViewObject);

        WebView wv = null;
        XWalkView xwv = null;
        if (webViewObject instanceof WebView) {
            wv = (WebView)webViewObject;
        } else if ("org.xwalk.core.XWalkView".equals(webViewObject.getClass().getName())) {
            xwv = (XWalkView)webViewObject;
        }

        // The script reports the string 'false' unless TLT.isInitialized exists and runs. Any
        // script error is swallowed, so setTLTInitialized is still called.
        final String jsCommand = "function performTLTInitialized() {" +
                "    var tltResultInitialized = 'false';" +
                "    try {" +
                "         if (typeof TLT === \"undefined\") {" +
                "             console.log('TLT is undefined!');" +
                "         } else if (TLT.isInitialized === undefined) {" +
                "             console.log('TLT.isInitialized is undefined!');" +
                "         } else {" +
                "             tltResultInitialized = TLT.isInitialized().toString();" +
                "             console.log('tltResultInitialized:' + tltResultInitialized);" +
                "         } " +
                "     } catch(err) {" +
                "     }" +
                "     tlBridge.setTLTInitialized('" + webViewId + "', tltResultInitialized);" +
                "};performTLTInitialized();";

        try {
            // Clears the previous answer so that a result left over from an earlier check cannot
            // be read if the page does not answer in time.
            tltMap.remove(String.valueOf(webViewId));
            if (wv != null) {
                // Unlike performDOMCapture, this always uses loadUrl or load, whatever the API
                // level.
                wv.loadUrl("javascript:" + jsCommand);
            } else {
                xwv.load("javascript:" + jsCommand, null);
            }
            int tltWaitDelay = EOCore.getConfigItemInt("WebViewDelay", TealeafEOLifecycleObject.getInstance());
            // Wait for the page script to report back through setTLTInitialized, at most the configured delay
            tltSync.await(tltWaitDelay, TimeUnit.MILLISECONDS);
            LogInternal.log("WebView Id is: " + webViewId + ", tltInitialized value is: " + tltMap.get(String.valueOf(webViewId)));

            // The await result is ignored, so after a timeout the map has no entry for this view
            // and the result is false. For example, with WebViewDelay 500 and script that never
            // runs, the call returns false after about 500 ms.
            result = tltMap.get(String.valueOf(webViewId)) != null ?  tltMap.get(String.valueOf(webViewId)) : false;
        } catch (InterruptedException e) {
            // An interrupted wait is logged and the method returns false.
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: performTLTInitialized issue.");
        }
        return result;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void setTLTInitialized(String webViewId, String resultString) {
        try {
            // Ignored until isTLTInitialized has created a latch. Boolean.valueOf gives true only
            // for 'true' in any case, so 'false', any other text and null all store false.
            if (tltSync != null) {
                Boolean resultBoolean = false;
                if (resultString != null) {
                    resultBoolean = Boolean.valueOf(resultString);
                }
                // The map is written before countDown, so the waiting thread sees the answer when
                // it wakes.
                tltMap.put(webViewId, resultBoolean);
                tltSync.countDown();
            }
        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: setTLTInitialized issue.");
        }
    }

    /**
     * Resolves a string ID for a view. It uses the resource name of the view's ID when the app
     * resources know it. Failing that, it uses the tag of a WebView when WebViewSetTagForId is on
     * and the tag is a String, and otherwise the number as text. Example: a WebView with ID 12, no
     * resource entry and the flag off gets '12'. A negative ID such as View.NO_ID, or a call made
     * while Tealeaf has no application, gives null.
     */
    private static String getWebViewStringId(Object webViewObject) {
        String webViewId = null;
        int id = -1;
        boolean isWebView = false;
        Object tag = null;
        if (webViewObject instanceof WebView) {
            isWebView = true;
            WebView wv = (WebView)webViewObject;
            id = wv.getId();
            tag = wv.getTag();
        } else if ("org.xwalk.core.XWalkView".equals(webViewObject.getClass().getName())) {
            XWalkView xwv = (XWalkView)webViewObject;
            id = xwv.getId();
        }

        if (id >= 0) {
            if (Tealeaf.getApplication() != null) {
                Resources res = Tealeaf.getApplication().getResources();
                try {
                    webViewId = res.getResourceName(id);
                } catch (Resources.NotFoundException e) {
                    if (EOCore.getConfigItemBoolean("WebViewSetTagForId", TealeafEOLifecycleObject.getInstance()) &&
                            isWebView && (tag != null) && (tag instanceof String)) {
                        webViewId = (String)tag;
                    } else {
                        webViewId = String.valueOf(id);
                    }
                }
            } else {
                LogInternal.log("Tealeaf application is null");
            }
        }

        LogInternal.log("WebView Id is: " + webViewId);
        return webViewId;
    }

}
