// Stand-in for the TwinklingRefreshLayout library's com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout (not served
// here): pull-to-refresh around one content view. Pulling the content down (when it is scrolled to its top) reveals
// the header (the class given to setDefaultHeader, else ProgressLayout); releasing it past the header's height calls
// the listener's onRefresh and keeps the header shown until finishRefreshing().
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;

public class TwinklingRefreshLayout extends FrameLayout {
    private static String defaultHeader;

    private final int headerHeight;
    private final int touchSlop;
    private RefreshListenerAdapter listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        headerHeight = (int) (64 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // first child, so the content (added from the layout after it) covers it until pulled down
        addView(makeHeader(context), new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
    }

    /** The header view class (its name) for the layouts made from now on. */
    public static void setDefaultHeader(String className) {
        defaultHeader = className;
    }

    private static View makeHeader(Context context) {
        if (defaultHeader != null) {
            try {
                return (View) Class.forName(defaultHeader).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // fall back to the default header
            }
        }
        return new ProgressLayout(context);
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    /** Ends a refresh: the content slides back over the header. */
    public void finishRefreshing() {
        refreshing = false;
        View content = content();
        if (content != null) content.animate().translationY(0).start();
    }

    private View content() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        View content = content();
        if (content == null || refreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getY() - downY > touchSlop && !content.canScrollVertically(-1)) dragging = true;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = content();
        if (content == null || refreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                content.setTranslationY(Math.max(0, Math.min((event.getY() - downY) / 2, headerHeight * 2)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (content.getTranslationY() >= headerHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    content.animate().translationY(headerHeight).start();
                    if (listener != null) listener.onRefresh(this);
                } else {
                    content.animate().translationY(0).start();
                }
                return true;
            default:
                return false;
        }
    }
}
