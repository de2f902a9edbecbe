// Stand-in for the CircularReveal library's io.codetail.widget.RevealFrameLayout (not served here). On API 21+ the
// framework clips circular reveals itself, so the layout is a plain FrameLayout.
package io.codetail.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RevealFrameLayout extends FrameLayout {
    public RevealFrameLayout(Context context) {
        this(context, null);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
