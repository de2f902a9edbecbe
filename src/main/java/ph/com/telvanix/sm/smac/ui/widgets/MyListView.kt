package ph.com.telvanix.sm.smac.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that measures to the full height of its rows, so it can sit inside a scrolling
 * parent and show every row.
 */
class MyListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.listViewStyle)
    : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
