/*
 * Registers the Tealeaf module with EOCore and serves as its lifecycle hook. EOCore calls back
 * here to enable, disable or name the module, to add headers and cookies to outgoing HTTP
 * requests, and to read cookies from responses. init must run first. It enables EOCore, registers
 * the singleton under name() and appends its layout config, and then appends two
 * auto-instrumentation configs unless DisableAutoInstrumentation is set. Most callbacks hand off
 * to static Tealeaf or TLFCache methods, and every config read goes through EOCore keyed by the
 * singleton instance.
 */
package com.tl.uic;

import android.app.Application;
import android.os.Build;

import com.ibm.eo.EOCore;
import com.ibm.eo.EOLifecycleObject;
import com.ibm.eo.util.HTTPUtil;
import com.ibm.eo.util.LogInternal;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TealeafEOLifecycleObject implements EOLifecycleObject {

    // This a singleton object
    private volatile static TealeafEOLifecycleObject _myInstance = null;
    private TealeafEOLifecycleObject() {}
    /**
     * Builds the single instance lazily; synchronized so two threads calling at once cannot each
     * create one.
     */
    public synchronized static TealeafEOLifecycleObject getInstance() {
        if (null == _myInstance) {
            _myInstance = new TealeafEOLifecycleObject();
        }
        return _myInstance;
    }

    /**
     * The order matters: the module is registered before any appendConfig or getConfigItemBoolean
     * call keyed by this instance, and DisableAutoInstrumentation is read only after
     * TealeafLayoutConfig.json has been appended.
     */
    public void init(Application application) {
        EOCore.enable(application);
        EOCore.addModule(getInstance().name(), getInstance());
        EOCore.appendConfig(getInstance(), "TealeafLayoutConfig.json");

        if (!EOCore.getConfigItemBoolean("DisableAutoInstrumentation", getInstance())) {
            EOCore.appendConfig(getInstance(), "TeaCutsBasicConfig.properties");
            EOCore.appendConfig(getInstance(), "TeaCutsAdvancedConfig.json");
        }
    }

    @Override
    public boolean disable() {
        // Disabling the module terminates Tealeaf and returns whether that succeeded.
        return Tealeaf.terminate();
    }

    @Override
    public boolean enable() {
        // Always reports success without doing any work.
        return true;
    }

    @Override
    public boolean isEnabled() {
        return Tealeaf.isEnabled();
    }

    @Override
    public String name() {
        return "Tealeaf";
    }

    @Override
    public HashMap<String, String> httpHeaders(String tealeafSessionID, String url) {
        // Starts from the additional headers when any are set, otherwise from an empty map, and
        // adds the fixed headers on top.
        HashMap<String, String> httpHeaders = Tealeaf.getAdditionalHeaders();
        if (httpHeaders == null) {
            httpHeaders = new HashMap<String, String>();
        }
        httpHeaders.put("X-Tealeaf","device (Android) Lib/" + Tealeaf.getLibraryVersion());
        httpHeaders.put("X-Tealeaf-Property",Tealeaf.getHttpXTealeafProperty());

        // The header value is the literal text true or false, depending on whether TLFCache
        // reports UI capture data for this URL.
        boolean hasUICData = TLFCache.testHasUICData(url);

        if(hasUICData)
            httpHeaders.put("X-TEALEAF_HASUICDATA","true");
        else
            httpHeaders.put("X-TEALEAF_HASUICDATA","false");

        // The header name comes from the MessageTypeHeader config item, and the header is added
        // only when AddMessageTypeHeader is on.
        if (EOCore.getConfigItemBoolean("AddMessageTypeHeader", getInstance())) {
            if (TLFCache.testMessageType(url,true)) {
                httpHeaders.put(EOCore.getConfigItemString("MessageTypeHeader", getInstance()), "true");
            } else {
                httpHeaders.put(EOCore.getConfigItemString("MessageTypeHeader", getInstance()), "false");
            }
        }

        // The message types header is left out when TLFCache returns null for this URL.
        String messageTypes = TLFCache.getMessageTypes(url);
        if (messageTypes != null) {
            httpHeaders.put("X-Tealeaf-MessageTypes", messageTypes);
        }

        // The SaaS headers are sent only for a non-empty AppKey, and the session ID passed in is
        // paired with it.
        String appKey = EOCore.getConfigItemString("AppKey", getInstance());
        if (appKey != null && !"".equals(appKey)) {
            httpHeaders.put("X-Tealeaf-SaaS-AppKey", appKey);
            httpHeaders.put("X-Tealeaf-SaaS-TLTSID", tealeafSessionID);
        }
        return httpHeaders;
    }

    @Override
    public String cookies(String domain) {
        return Tealeaf.getTLCookie(domain);
    }

    @Override
    public boolean postResponse(HttpURLConnection httpURLConnection, String url) {
        // Header names are compared case-insensitively; if several entries match Set-Cookie, the
        // last one wins.
        final Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        List<String> cookiesHeader = null;

        for (Map.Entry<String, List<String>> entry : headerFields.entrySet())
        {
            if("Set-Cookie".equalsIgnoreCase(entry.getKey()))
            {
                cookiesHeader = entry.getValue();
            }
        }
        if ((cookiesHeader != null) && (!cookiesHeader.isEmpty())) {
            // Lower-casing uses English by default. It switches to the app's first configured
            // locale on Android N and later, or to the legacy locale before that; any failure
            // keeps English and is logged.
            Locale loc = Locale.ENGLISH;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    loc = Tealeaf.getApplication().getResources().getConfiguration().getLocales().get(0);
                } else {
                    loc =  Tealeaf.getApplication().getResources().getConfiguration().locale;
                }
            } catch (Exception cp) {
                LogInternal.logException(getInstance().name(), cp, "TealeafMod Library Error: Trying to get Locale defaulted to us ");
            }

            String cookieParam = null;
            // The lower-cased CookieParam is the substring that marks a session cookie. When it is
            // unset, cookies are still stored but never start a session.
            if(EOCore.getConfigItemString("CookieParam", getInstance()) != null) {
                cookieParam = EOCore.getConfigItemString("CookieParam", getInstance()).toLowerCase(loc);
            }
            for (String cookie : cookiesHeader) {
                // Every cookie is stored for the URL before any session check.
                HTTPUtil.getCookieManagerInstance().setCookie(url, HTTPUtil.validateData(cookie));
                if (cookieParam != null && cookie.toLowerCase(loc).contains(cookieParam)) {
                    // Only a cookie that does not already contain the current session ID can start
                    // a new session.
                    if (!cookie.contains(Tealeaf.getCurrentSessionId())) {
                        // Example: with CookieParam sid, the cookie 'SID=abc; Path=/' splits into
                        // 'SID=abc' and ' Path=/'. The first part matches case-insensitively, so
                        // abc goes to startSession. 'sid=' splits into one element and is skipped.
                        String[] cookies = cookie.split(";");
                        for (String c : cookies) {
                            if (c.toLowerCase(loc).contains(cookieParam)) {
                                String[] pair = c.split("=");
                                if (pair.length > 1 && !pair[1].isEmpty()) {
                                    Tealeaf.startSession(pair[1]);
                                }
                            }
                        }
                    }
                }
            }
            // Cookies are synced once after the loop, and only when Set-Cookie values were
            // present; the method returns true either way.
            HTTPUtil.syncCookieSyncManagerInstance();
        }
        return true;
    }

    @Override
    public void displayUpdate() {
        TLFCache.updateOrientation(null);
    }

    @Override
    public void applicationInBackground() {
        // Called when no activity is in the foreground, so the pause handling used here takes no
        // activity.
        Tealeaf.onPauseNoActivityInForeground();
    }

}
