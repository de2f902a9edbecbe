// Stand-in for Crosswalk's org.xwalk.core.JavascriptInterface (not served here): marks the methods a page may call
// through a Crosswalk view's JavaScript bridge, as android.webkit.JavascriptInterface does for a WebView.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
