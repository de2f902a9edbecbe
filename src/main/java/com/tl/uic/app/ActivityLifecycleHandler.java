/*
 * Forwards activity resume, pause and destroy events to Tealeaf once registered as application
 * lifecycle callbacks. Each of those three handlers first reads EnableActivityLifeCycleListener
 * from EOCore for the Tealeaf module and returns without doing anything when it is false. The flag
 * is read on every event, so a config change takes effect from the next callback. The remaining
 * callbacks are empty.
 */
package com.tl.uic.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;

public final class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!EOCore.getConfigItemBoolean(
                "EnableActivityLifeCycleListener",
                TealeafEOLifecycleObject.getInstance())) {
            return;
        }
        Tealeaf.onResume(activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!EOCore.getConfigItemBoolean(
                "EnableActivityLifeCycleListener",
                TealeafEOLifecycleObject.getInstance())) {
            return;
        }
        Tealeaf.onPause(activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!EOCore.getConfigItemBoolean(
                "EnableActivityLifeCycleListener",
                TealeafEOLifecycleObject.getInstance())) {
            return;
        }
        Tealeaf.onDestroy(activity, null);
    }
}
