/*
 * The slot count read from the layout sets both the length filter and the number of lines drawn,
 * so the text can never have more characters than there are slots. onDraw does not call the normal
 * text drawing. It draws each typed character centred in its own slot above an underline. The
 * underline takes the text colour while focused and the hint colour otherwise.
 */
package ph.com.telvanix.sm.smac.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.InputFilter
import android.text.InputType
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText for a numeric code: each digit is drawn in its own slot over a line, one slot per
 * character of android:maxLength (6 when unset). Its text is the code typed so far.
 */
class PinEntryEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle)
    : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * A view built in code, with null attrs, also gets 6 slots.
     */
    private val slots = attrs?.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", 6) ?: 6
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val space = 8 * resources.displayMetrics.density

    init {
        // This replaces any filters set earlier, so the only limit is one character per slot.
        filters = arrayOf(InputFilter.LengthFilter(slots))
        // The number keyboard is the default; an inputType set in the layout is kept.
        if (attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType") == null) {
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        isCursorVisible = false
        // Removing the EditText background leaves only the slot lines visible.
        background = null
        linePaint.strokeWidth = 2 * resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        val left = paddingLeft.toFloat()
        // The horizontal padding and the gaps between slots are taken off the width. For example,
        // a width of 300 px at density 1 with no padding and 6 slots gives (300 - 5 * 8) / 6,
        // about 43.3 px per slot.
        val slotWidth = (width - paddingLeft - paddingRight - space * (slots - 1)) / slots
        val bottom = (height - paddingBottom).toFloat()
        val text = text?.toString() ?: ""
        val textPaint = paint
        textPaint.color = currentTextColor
        linePaint.color = if (isFocused) currentTextColor else currentHintTextColor
        for (i in 0 until slots) {
            val x = left + i * (slotWidth + space)
            canvas.drawLine(x, bottom, x + slotWidth, bottom, linePaint)
            if (i < text.length) {
                val c = text.substring(i, i + 1)
                // The baseline sits four stroke widths above the bottom, which is 8 px at density
                // 1.
                canvas.drawText(c, x + (slotWidth - textPaint.measureText(c)) / 2, bottom - linePaint.strokeWidth * 4, textPaint)
            }
        }
    }
}
