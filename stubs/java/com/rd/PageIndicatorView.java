// Stand-in for the PageIndicatorView library's com.rd.PageIndicatorView (not served here): a row of dots, one per
// page (setCount), the first filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int count;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is fixed at 3 dp and attrs go unread, whereas the library takes its radius
        // from layout attributes.
        radius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (count * radius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = (getWidth() - count * radius * 4) / 2 + radius * 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // Only the first dot is filled; the library fills the selected page's dot.
            paint.setColor(i == 0 ? Color.WHITE : Color.argb(128, 255, 255, 255));
            canvas.drawCircle(cx + i * radius * 4, cy, radius, paint);
        }
    }
}
