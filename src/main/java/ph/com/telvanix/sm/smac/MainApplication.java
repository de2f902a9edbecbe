package ph.com.telvanix.sm.smac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.digitalanalytics.api.DigitalAnalytics;
import com.tl.uic.Tealeaf;

import ph.com.telvanix.sm.smac.data.PageTag;
import ph.com.telvanix.sm.smac.data.Tag;
import ph.com.telvanix.sm.smac.data.TagMap;
import ph.com.telvanix.smac.core.AppController;

/**
 * The app's Application. Endpoint, website and credentials come from the string resources in
 * values/config.xml. Static members are offered both as fields and as getters, for Kotlin and Java
 * callers alike.
 */
public class MainApplication extends AppController {

    public static MainApplication instance;

    /**
     * API base URL without a trailing slash and without "/v1".
     */
    public static String endpoint;

    /**
     * The last member record fetched during registration (a MemberDetails).
     */
    public static Object importantApiResult;

    public static String membersOnlyCode;

    @Override
    public void onCreate() {
        // Set before anything else, as Prefs and HttpClientHelper read the context on first use.
        instance = this;
        endpoint = getApiEndpoint();
        super.onCreate();
        // the session-capture SDK
        Tealeaf.enable(this);
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static String getEndpoint() {
        return endpoint;
    }

    public static Object getImportantApiResult() {
        return importantApiResult;
    }

    public static Context applicationContext() {
        return instance;
    }

    @Override
    protected String getApiEndpoint() {
        return getString(R.string.api_endpoint);
    }

    @Override
    protected String getWebsiteUrl() {
        return getString(R.string.website_url);
    }

    @Override
    public String getUsername() {
        return getString(R.string.api_username);
    }

    @Override
    public String getPassword() {
        return getString(R.string.api_password);
    }

    @Override
    protected boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Reports a page view for the page tag loaded from SMAC_page_tag.csv under this id.
     */
    public void firePageView(String pageId) {
        Tag tag = TagMap.INSTANCE.getMapping().get(pageId);
        if (tag instanceof PageTag) {
            DigitalAnalytics.firePageview(((PageTag) tag).getPageId(), ((PageTag) tag).getCategory(), null);
        }
    }

    public void openLocationSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
