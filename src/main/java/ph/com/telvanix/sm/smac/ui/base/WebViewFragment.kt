package ph.com.telvanix.sm.smac.ui.base

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import ph.com.telvanix.sm.smac.R

class WebViewFragment : BaseFragment() {
    interface OnWebViewCreatedListener {
        fun onWebViewCreated()
    }

    private var mUrl: String? = null
    private var mOnWebViewCreatedListener: OnWebViewCreatedListener? = null
    private var progressDialog: ProgressDialog? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_web_view, container, false)
        // Arguments are required. A fragment not built through newInstance, or given an empty URL,
        // fails here.
        mUrl = arguments!!.getString(KEY_URL)
        if (TextUtils.isEmpty(mUrl)) {
            throw IllegalArgumentException("Empty URL passed to WebViewFragment!")
        }

        // Determine whether the app is debuggable. If we're debugging, enable Chrome Developer Tools
        val appFlags: Int =
            if (activity != null && activity!!.applicationInfo != null)
                activity!!.applicationInfo.flags else 0
        // Remote debugging is turned on only for debuggable builds. With no activity the flags are
        // 0, so it stays off. The setting is process-wide and covers every WebView in the app.
        val debuggable: Boolean = appFlags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        if (debuggable) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        return view
    }

    fun setOnWebViewCreatedListener(listener: OnWebViewCreatedListener) {
        mOnWebViewCreatedListener = listener
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val settings: WebSettings = requireView().findViewById<WebView>(R.id.web_view).getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        // Clients are set before loadUrl so that the first page's start, finish and error
        // callbacks reach DefaultWebViewClient.
        requireView().findViewById<WebView>(R.id.web_view)
            .setWebViewClient(DefaultWebViewClient())
        requireView().findViewById<WebView>(R.id.web_view)
            .setWebChromeClient(DefaultWebChromeClient())
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(mUrl)
        // The listener runs after the settings, clients and first load are in place. It can swap
        // clients or add JavaScript interfaces through this fragment.
        if (mOnWebViewCreatedListener != null) {
            mOnWebViewCreatedListener!!.onWebViewCreated()
        }
    }

    override fun retry() {
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(mUrl)
    }

    /**
     * Called when the fragment is visible to the user and actively running. This is generally
     * tied to [Activity.onResume] of the containing
     * Activity's lifecycle.
     */
    override fun onResume() {
        super.onResume()
        // The WebView is resumed and paused together with the fragment, so page activity follows
        // visibility.
        requireView().findViewById<WebView>(R.id.web_view).onResume()
    }

    /**
     * Called when the Fragment is no longer resumed. This is generally
     * tied to [Activity.onPause] of the containing
     * Activity's lifecycle.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<WebView>(R.id.web_view).onPause()
    }

    /**
     * Called when the view previously created by [.onCreateView] has
     * been detached from the fragment.  The next time the fragment needs
     * to be displayed, a new view will be created.  This is called
     * after [.onStop] and before [.onDestroy].  It is called
     * *regardless* of whether [.onCreateView] returned a
     * non-null view.  Internally it is called after the view's state has
     * been saved but before it has been removed from its parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mOnWebViewCreatedListener = null
        // The WebView is removed from its parent before destroy(), which expects it to be out of
        // the view hierarchy.
        // Held here: once removed from its parent, the WebView is no longer found under the view.
        val webView: WebView? = requireView().findViewById<WebView>(R.id.web_view)
        if (webView != null) {
            (webView.getParent() as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
    }

    fun getCurrentUrl(): String? {
        if (requireView().findViewById<WebView>(R.id.web_view) == null) {
            return null
        }
        // Before the first page commits there is no original URL, so the URL passed in is returned
        // instead.
        var url: String? = requireView().findViewById<WebView>(R.id.web_view).getOriginalUrl()
        if (url == null) {
            url = mUrl
        }
        return url
    }

    fun getCurrentTitle(): String? {
        if (requireView().findViewById<WebView>(R.id.web_view) == null) {
            return null
        }
        return requireView().findViewById<WebView>(R.id.web_view).getTitle()
    }

    fun evaluateJavascript(javascript: String) {
        // The result callback is null, so any value the script returns is discarded.
        requireView().findViewById<WebView>(R.id.web_view)
            .evaluateJavascript(javascript, null)
    }

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    fun setJSInterface(jsInterface: Any, name: String) {
        requireView().findViewById<WebView>(R.id.web_view)
            .addJavascriptInterface(jsInterface, name)
    }

    fun setWebViewClient(webViewClient: DefaultWebViewClient) {
        requireView().findViewById<WebView>(R.id.web_view).setWebViewClient(webViewClient)
    }

    fun setWebChromeClient(webChromeClient: DefaultWebChromeClient) {
        requireView().findViewById<WebView>(R.id.web_view).setWebChromeClient(webChromeClient)
    }

    /**
     * Allows this [WebViewFragment] to handle back-button events on its [WebView] which
     * allows the History stack to work
     */
    fun onBackPressed(): Boolean {
        // Returns true when the press moved back in the page history. Returns false to leave the
        // press to the host.
        if (requireView().findViewById<WebView>(R.id.web_view).canGoBack()) {
            requireView().findViewById<WebView>(R.id.web_view).goBack()
            return true
        }
        return false
    }

    open inner class DefaultWebViewClient : WebViewClient() {
        private var loadingFinished = false
        private var redirect = false
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            loadingFinished = false
            loadingFragment()
        }

        /**
         * Every navigation is loaded in this same WebView instead of being handed to another app.
         * A navigation that arrives before the current page has finished is marked as a redirect,
         * so the loader stays up until the final page finishes.
         */
        override fun shouldOverrideUrlLoading(view: WebView, redirectUrl: String): Boolean {
            if (!loadingFinished) {
                redirect = true
            }
            loadingFinished = false
            view.loadUrl(redirectUrl)
            return true
        }

        /**
         * A finish that closes a redirect only clears the flag. The loader is dismissed only by
         * the finish of a page that was reached without a redirect.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (!redirect) {
                loadingFinished = true
            }
            if (loadingFinished && !redirect) {
                doneLoadingFragment()
            } else {
                redirect = false
            }
        }

        /**
         * This runs for failures of any resource, not only the main page. A failed image or script
         * also dismisses the loader and reports an internet problem.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            doneLoadingFragment()
            onInternetProblem()
        }

        /**
         * This error callback is the one used on releases before Marshmallow.
         */
        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return
            }
            doneLoadingFragment()
            onInternetProblem()
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Any certificate error cancels the load, so a page with an invalid certificate is
            // never shown.
            handler?.cancel()
        }
    }

    class DefaultWebChromeClient : WebChromeClient()

    companion object {
        /**
         * This key is shared by newInstance and onCreateView to store and read the page URL.
         */
        val KEY_URL = "key:url"
        fun newInstance(url: String): WebViewFragment {
            val webViewFragment = WebViewFragment()
            val args = Bundle()
            args.putString(KEY_URL, url)
            webViewFragment.setArguments(args)
            return webViewFragment
        }
    }
}
