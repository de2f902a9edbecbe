// Stand-in for the IBM EO core (com.ibm.eo.EOCore), which is not served here. Written from its callers in com.tl.uic.
// Plain: it keeps the modules, their config and every message handed to postMessage in memory (getPostedMessages()),
// and sends nothing anywhere.
package com.ibm.eo;

import android.app.Application;

import com.ibm.eo.model.OrientationData;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.model.ClientMessageHeader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class EOCore implements EOLifecycleObject {

    /** A message handed to postMessage, with the module and session it came from and its JSON at that time. */
    public static final class PostedMessage {
        public final String moduleName;
        public final String sessionId;
        public final ClientMessageHeader message;
        public final String json;

        PostedMessage(String moduleName, String sessionId, ClientMessageHeader message) {
            this.moduleName = moduleName;
            this.sessionId = sessionId;
            this.message = message;
            JSONObject j = message.getJSON();
            this.json = j == null ? null : j.toString();
        }
    }

    private static final EOCore INSTANCE = new EOCore();
    /** Stands in for the config assets of the core and of Tealeaf, which are not in the repo: only the items whose
     *  absence would stop a caller (delays read as 0 schedule nothing). Missing items read as null, false or 0. */
    private static final String[][] DEFAULTS = {
            {"EOCore", "LoggingLevel", "1"},
            {"Tealeaf", "ScreenViewUnloadDelay", "500"},
            {"Tealeaf", "WebViewDelay", "1000"},
            {"Tealeaf", "DefaultAutoLayoutDelay", "500"},
            {"Tealeaf", "CookieParam", "TLTSID"},
    };
    private static final Map<String, Map<String, String>> CONFIG = new ConcurrentHashMap<>();
    private static final Map<String, EOLifecycleObject> MODULES = new ConcurrentHashMap<>();
    private static final List<PostedMessage> POSTED = new CopyOnWriteArrayList<>();
    private static final EnvironmentalDataService ENVIRONMENT = new EnvironmentalDataService();
    private static volatile Application application;

    private EOCore() {}

    public static EOCore getInstance() {
        return INSTANCE;
    }

    public static void enable(Application app) {
        application = app;
    }

    /** The application given to enable, or null. */
    public static Application getApplication() {
        return application;
    }

    public static void addModule(String name, EOLifecycleObject module) {
        MODULES.put(name, module);
    }

    /** Adds the items of an asset file (.properties or a flat .json object) to the module's config; a missing
     *  asset adds nothing. */
    public static void appendConfig(EOLifecycleObject module, String assetName) {
        if (application == null) return;
        try (InputStream in = application.getAssets().open(assetName)) {
            Map<String, String> config = config(module);
            if (assetName.endsWith(".json")) {
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.put(key, String.valueOf(json.get(key)));
                }
            } else {
                Properties properties = new Properties();
                properties.load(in);
                for (String key : properties.stringPropertyNames()) config.put(key, properties.getProperty(key).trim());
            }
        } catch (Exception e) {
            LogInternal.log("No config " + assetName + " for " + module.name() + ": " + e);
        }
    }

    private static Map<String, String> config(EOLifecycleObject module) {
        String name = module.name();
        Map<String, String> config = CONFIG.get(name);
        if (config == null) {
            config = new ConcurrentHashMap<>();
            for (String[] item : DEFAULTS) if (item[0].equals(name)) config.put(item[1], item[2]);
            Map<String, String> earlier = CONFIG.putIfAbsent(name, config);
            if (earlier != null) config = earlier;
        }
        return config;
    }

    public static String getConfigItemString(String key, EOLifecycleObject module) {
        return config(module).get(key);
    }

    public static boolean getConfigItemBoolean(String key, EOLifecycleObject module) {
        return Boolean.parseBoolean(getConfigItemString(key, module));
    }

    public static int getConfigItemInt(String key, EOLifecycleObject module) {
        try {
            return Integer.parseInt(getConfigItemString(key, module).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean updateConfig(String key, String value, EOLifecycleObject module) {
        if (key == null || value == null) return false;
        config(module).put(key, value);
        return true;
    }

    public static int getDefaultLogLevel() {
        return getConfigItemInt("LoggingLevel", INSTANCE);
    }

    /** Keeps the message (see getPostedMessages); nothing is sent. */
    public static Boolean postMessage(EOLifecycleObject module, ClientMessageHeader message, String sessionId,
                                      OrientationData orientationData) {
        if (module == null || message == null) return false;
        POSTED.add(new PostedMessage(module.name(), sessionId, message));
        return true;
    }

    /** Every message posted so far, oldest first. */
    public static List<PostedMessage> getPostedMessages() {
        return Collections.unmodifiableList(POSTED);
    }

    public static EnvironmentalDataService getEnvironmentalDataService() {
        return ENVIRONMENT;
    }

    // The core as a module of its own (its config scope, e.g. JavaScriptInterface.valueForConfigurableItem).
    @Override public boolean disable() { return true; }
    @Override public boolean enable() { return true; }
    @Override public boolean isEnabled() { return application != null; }
    @Override public String name() { return "EOCore"; }
    @Override public HashMap<String, String> httpHeaders(String sessionId, String data) { return new HashMap<>(); }
    @Override public String cookies(String domain) { return null; }
    @Override public boolean postResponse(HttpURLConnection connection, String url) { return true; }
    @Override public void displayUpdate() {}
    @Override public void applicationInBackground() {}
}
