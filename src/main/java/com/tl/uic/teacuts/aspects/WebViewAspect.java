/*
 * Intercepts the app's calls to WebView.loadUrl and executions of onPageFinished, but only while
 * isGoogleWebViewEnabled holds, and uses them to attach a JavaScript bridge. Before a loadUrl,
 * beforeLoadWebView sets a cookie for the URL and registers a JavaScriptInterface as tlBridge. It
 * also turns JavaScript on and, unless the ExtendsGoogleWebViewClient config item is true,
 * installs MyWebViewClient. Before onPageFinished, beforePageFinished loads the bridge's
 * register-callback script into the page. One instance is built in the static initializer and
 * returned by aspectOf, and both advices pass failures to ExceptionInterceptor and then rethrow
 * them.
 */
package com.tl.uic.teacuts.aspects;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.javascript.JavaScriptInterface;
import com.tl.uic.teacuts.util.ExceptionInterceptor;
import com.tl.uic.teacuts.util.MyWebViewClient;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class WebViewAspect extends BaseAspect {

    private static String TAG = "WebViewAspect";
    public static WebViewAspect ajc$perSingletonInstance = null;
    /**
     * Keeps whatever createSingleton threw, so that aspectOf can attach it as the cause of
     * NoAspectBoundException.
     */
    private static Throwable initFailureCause;

    static {
        try {
            createSingleton();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }

    /**
     * Guard for onLoadWebView; it ignores its arguments and checks only isGoogleWebViewEnabled, so
     * the loadUrl advice is off whenever that flag is off.
     */
    public static final boolean ajc$if$6ed441bb(WebView webView, String url) {
        return isGoogleWebViewEnabled();
    }

    /**
     * The same guard for onPageFinished; MyWebViewClient calls it directly before it invokes
     * beforePageFinished.
     */
    public static final boolean ajc$if$fc7c2b73(WebViewClient webViewClient, WebView webView, String url) {
        return isGoogleWebViewEnabled();
    }

    private static void createSingleton() {
        ajc$perSingletonInstance = new WebViewAspect();
    }

    /**
     * If the static initializer failed, the singleton is still null, and this throws with the
     * stored cause instead of returning null.
     */
    public static WebViewAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_tl_uic_teacuts_aspects_WebViewAspect", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    /**
     * Counts the instance in aspectjCounter only if the feature flag is on at construction time.
     */
    WebViewAspect() {
        if (isGoogleWebViewEnabled()) {
            aspectjCounter.increment(this.toString());
        }
    }

    /*
      Advice -- when *any* application (different from SDK's) *loadUrl* is called.
     */
    @Pointcut("if() && "
            + "(call(* android.webkit.WebView+.loadUrl(..))"
            + " && !within(com.tl.uic.teacuts.aspects.WebViewAspect || com.tl.uic.teacuts.util.MyWebViewClient))"
            + " && "
            + "(target(webView) && args(url))")
    public static boolean onLoadWebView(WebView webView, String url) { return ajc$if$6ed441bb(webView, url); }

    /**
     * Runs ahead of each matched loadUrl; the pointcut excludes calls made inside this aspect and
     * inside MyWebViewClient, so their own loadUrl calls do not re-enter this advice.
     */
    @Before(value="onLoadWebView(webView, url)", argNames="webView,url")
    public void beforeLoadWebView(final WebView webView,String url) {

        try {
            // The cookie is set before the property-name check, so it is set even for a WebView
            // that gets no bridge.
            Tealeaf.setTLCookie(url);

            // Without a property name there is no id to bind the bridge to, so the advice returns
            // early and skips the interface, the JavaScript setting, the client and the counter.
            if (Tealeaf.getPropertyName(webView) == null) {
                Log.d(TAG, "Tealeaf.getPropertyName returns null for WebView: " + webView);
                return;
            }
            String propName = Tealeaf.getPropertyName(webView).getId();

            // Page script sees this interface as the global object tlBridge, bound to this
            // WebView's id.
            webView.addJavascriptInterface(new JavaScriptInterface(webView.getContext(), propName),
                    "tlBridge");

            //This is just in case developers didn't enable JavaScript
            webView.getSettings().setJavaScriptEnabled(true);

            Log.d(TAG, "Tealeaf JavascriptBridge interface is added for WebView: " + propName);

            // If developer doesn't set a custom WebViewClient, we create a generic one
            final boolean isCustomWebViewClient = EOCore.getConfigItemBoolean("ExtendsGoogleWebViewClient", TealeafEOLifecycleObject.getInstance());
            // When the config item is false, any client the app set is replaced by
            // MyWebViewClient, whose onPageFinished leads into beforePageFinished.
            if (!isCustomWebViewClient) {
                webView.setWebViewClient(new MyWebViewClient());
                Log.d(TAG, "Created default WebViewClient.");
            }

            aspectjCounter.increment(webView.toString() + "loadUrl");
        } catch (Throwable t) {
            // The failure is logged through ExceptionInterceptor and then rethrown, so the caller
            // of loadUrl still receives the same exception.
            ExceptionInterceptor.aspectOf().ajc$afterThrowing$com_tl_uic_teacuts_util_ExceptionInterceptor$1$5dffd7b(t);
            throw t;
        }
    }

    /*
      Advice -- hybridBridgeRegisterCallback on page finished
     */
    @Pointcut("if() && "
            + "(execution(* onPageFinished(..)) && (target(webViewClient) && args(webView, url)))")
    public static boolean onPageFinished(android.webkit.WebViewClient webViewClient, WebView webView, String url) { return ajc$if$fc7c2b73(webViewClient, webView, url); }

    /**
     * Runs before each matching onPageFinished execution and injects the callback-registration
     * script through a javascript: URL; that loadUrl call lies within this aspect, so the loadUrl
     * advice skips it.
     */
    @Before(value="onPageFinished(webViewClient, webView, url)", argNames="webViewClient,webView,url")
    public void beforePageFinished(final android.webkit.WebViewClient webViewClient,
                               final WebView webView,
                               final String url) {

        try {
            webView.loadUrl("javascript:" + JavaScriptInterface.hybridBridgeRegisterCallback());

            Log.d(TAG, "Tealeaf JavascriptBridge callback is setup for WebView: " + webView);

            aspectjCounter.increment(webViewClient.toString() + "onPageFinished");
        } catch (Throwable t) {
            ExceptionInterceptor.aspectOf().ajc$afterThrowing$com_tl_uic_teacuts_util_ExceptionInterceptor$1$5dffd7b(t);
            throw t;
        }
    }

}
