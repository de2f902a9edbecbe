// Stand-in for Crosswalk's org.xwalk.core.XWalkView (the Crosswalk web view, discontinued and not served here).
// Plain: a view that accepts the calls JavaScriptInterface makes and renders nothing.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

public class XWalkView extends View {
    public XWalkView(Context context) {
        super(context);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Runs no script; a callback gets null, the result of a script that returns nothing. */
    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (callback != null) callback.onReceiveValue(null);
    }

    public void load(String url, String content) {
    }
}
