/*
 * A WebViewClient, installed by WebViewAspect, that loads each overridden link navigation in the
 * same WebView and returns true. When a page finishes, it runs WebViewAspect's page-finished
 * advice if the guard passes, and then loads the bridge callback script itself.
 */
package com.tl.uic.teacuts.util;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tl.uic.javascript.JavaScriptInterface;
import com.tl.uic.teacuts.aspects.WebViewAspect;

public class MyWebViewClient extends WebViewClient
{
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url)
    {
        webView.loadUrl(url);
        return true;
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
        if (WebViewAspect.ajc$if$fc7c2b73(this, webView, url))
            WebViewAspect.aspectOf().beforePageFinished(this, webView, url);

        webView.loadUrl("javascript:" + JavaScriptInterface.hybridBridgeRegisterCallback());
    }
}
