/*
 * Shows the page whose address arrives as the launching Intent's data in a WebView under a
 * collapsible app bar, with the host name in a header text view. onCreate installs the toolbar as
 * the action bar with an up arrow and no title. onPostCreate makes this activity the key listener
 * of the toolbar's navigation button and of the WebView, then loads the page. onKey uses D-pad up
 * and down to collapse or expand the app bar and to move focus from the navigation button into the
 * page, tracking the bar's state in mAppBarExpanded.
 */
package ph.com.telvanix.smac.core.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.reflect.Field;
import java.util.Objects;

import ph.com.telvanix.smac.core.R;

public class WebContentActivity extends BaseActivity implements View.OnKeyListener
{
    private CoordinatorLayout mCoordinator;
    private AppBarLayout mAppBar;
    private Toolbar mToolbar;
    private WebView mWebView;

    /**
     * Starts true and is flipped each time onKey calls setExpanded, so up presses only expand and
     * down presses only collapse when the bar is in the other state.
     */
    private boolean mAppBarExpanded = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mCoordinator = findViewById(R.id.coordinator);
        mAppBar = mCoordinator.findViewById(R.id.app_bar);
        mToolbar = mAppBar.findViewById(R.id.toolbar);
        setToolbar(mToolbar);

        // Throws at once if setToolbar did not install a support action bar, instead of failing
        // later on a null.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // navigation button
        try
        {
            // Toolbar has no public getter for its navigation button, so the private field is read
            // by reflection; it can be null if no button was created, hence the check below.
            Field field = Toolbar.class.getDeclaredField("mNavButtonView");
            field.setAccessible(true);
            View navButton = ((View)field.get(mToolbar));
            if(navButton != null)
                navButton.setOnKeyListener(this);
        }
        catch (NoSuchFieldException e)
        {
            // Reflection failures become the matching unchecked linkage errors, so the activity
            // fails at start rather than running without D-pad handling on the button.
            throw new NoSuchFieldError(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalAccessError(e.getMessage());
        }

        // web view
        mWebView = mCoordinator.findViewById(R.id.web_view);
        mWebView.setOnKeyListener(this);
        // Runs after onCreate has set up the toolbar, once both key listeners are in place;
        // subclasses may override loadWebView.
        loadWebView(mWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadWebView(WebView webView)
    {
        // In order to improve application security, we want to make sure to disable some of the unnecessary
        // permitted content access.
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptEnabled(true);

        // Launching without Intent data throws here; WebContentUtils.setLink supplies the address
        // through Intent.setData.
        Uri uri = Objects.requireNonNull(getIntent().getData());
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(uri.toString());
        // Fully transparent, so the layout behind the WebView shows until the page paints.
        webView.setBackgroundColor(0x00000000);

        TextView urlView = findViewById(R.id.url);
        urlView.setText(uri.getHost());

        // tint the start drawable white
        Drawable drawable = DrawableCompat.wrap(urlView.getCompoundDrawablesRelative()[0]);
        drawable.setTint(Color.WHITE);
        urlView.setCompoundDrawablesRelative(drawable, null, null, null);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event)
    {
        // Returning true consumes the key; every unmatched case returns false so the view handles
        // it, e.g. D-pad up inside the page while the bar is already expanded still scrolls the
        // page.
        if (view == mWebView)
        {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
            {
                if (!mAppBarExpanded)
                {
                    // Only the press is consumed; the matching release falls through and returns
                    // false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        mAppBar.setExpanded(true, true);
                        mAppBarExpanded = true;
                        return true;
                    }
                }
            }
            else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            {
                if (mAppBarExpanded)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        mAppBar.setExpanded(false, true);
                        mAppBarExpanded = false;
                        return true;
                    }
                }
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                mAppBar.setExpanded(false, true);
                mAppBarExpanded = false;
                return true;
            }
            else if (event.getAction() == KeyEvent.ACTION_UP)
            {
                // when the focus is at the navigation button,
                // move the focus to the web view and scroll it to the top.
                mWebView.requestFocus();
                // Posted with a 1 ms delay so the scroll to the top runs on a later message, after
                // requestFocus has returned.
                mWebView.postDelayed(() -> mWebView.scrollTo(0, 0), 1);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        finish();
        return true;
    }

    private static class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // Any certificate error cancels the load for that connection.
            handler.cancel();
        }
    }
}
