// Stand-in for the Tealeaf TeaCuts base class com.tl.uic.teacuts.aspects.BaseAspect (not served here), written from
// the three aspects that extend it and TeaCutsOnGlobalLayoutListener. The switches read the Tealeaf module's config
// (TeaCuts config items); a missing item reads as off, so by default no capture runs.
package com.tl.uic.teacuts.aspects;

import com.ibm.eo.EOCore;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.teacuts.util.AspectjCounter;
import com.tl.uic.teacuts.util.CounterSingletonHolder;

public class BaseAspect {
    public AspectjCounter aspectjCounter = CounterSingletonHolder.getInstance();

    private static boolean on(String key) {
        return EOCore.getConfigItemBoolean(key, TealeafEOLifecycleObject.getInstance());
    }

    public static boolean isAutoInstrumentationEnabled() {
        return !on("DisableAutoInstrumentation") && on("AutoInstrumentationEnabled");
    }

    public static boolean isDialogEnabled() {
        return isAutoInstrumentationEnabled() && on("DialogEnabled");
    }

    public static boolean isNavigationDrawerToggleEnabled() {
        return isAutoInstrumentationEnabled() && on("NavigationDrawerToggleEnabled");
    }

    public static boolean isTextViewEnabled() {
        return isAutoInstrumentationEnabled() && on("TextViewEnabled");
    }

    public static boolean isEditTextEnabled() {
        return isAutoInstrumentationEnabled() && on("EditTextEnabled");
    }

    public static boolean isGoogleWebViewEnabled() {
        return isAutoInstrumentationEnabled() && on("GoogleWebViewEnabled");
    }
}
