// Stand-in for the Tealeaf capture SDK's com.tl.uic.util.DialogLogScreenTask (not served here), which captures a
// dialog's layout in the background (called by LayoutAspect). Plain: execute() accepts the request and captures
// nothing.
package com.tl.uic.util;

import android.app.Activity;
import android.app.Dialog;

public class DialogLogScreenTask {
    public DialogLogScreenTask(Activity activity, String logicalPageName, Dialog dialog, String sessionId) {
    }

    public final DialogLogScreenTask execute() {
        return this;
    }
}
