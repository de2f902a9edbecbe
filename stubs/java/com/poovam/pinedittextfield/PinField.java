// Stand-in for the pinedittextfield library's com.poovam.pinedittextfield.PinField (not served here): an EditText
// whose text callers read, with a field colour (the line under the field) and a highlight colour used while it has
// focus.
package com.poovam.pinedittextfield;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PinField extends AppCompatEditText {
    private int fieldColor = Color.GRAY;
    private int highlightPaintColor = Color.BLACK;

    public PinField(Context context) {
        this(context, null);
    }

    public PinField(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PinField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors();
    }

    public int getFieldColor() {
        return fieldColor;
    }

    public void setFieldColor(int color) {
        fieldColor = color;
        applyColors();
    }

    public void setHighlightPaintColor(int color) {
        highlightPaintColor = color;
        applyColors();
    }

    private void applyColors() {
        setBackgroundTintList(new ColorStateList(
                new int[][] {{android.R.attr.state_focused}, {}},
                new int[] {highlightPaintColor, fieldColor}));
    }
}
