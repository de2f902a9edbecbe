package ph.com.telvanix.smac.core.utils;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.widget.EditText;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Provides extra formatting for card numbers to improve readability. The format is displayed
 * similarly to your credit card's number, for example <code>1234-5678-9012-3456</code> where
 * <code>-</code> is a bold separator made to be wider than the digits.
 *
 * @see android.widget.TextView
 * @see com.google.android.material.textfield.TextInputLayout
 */
public class CardNumberFormatter implements TextWatcher
{
    private static final int PATTERN_LENGTH = 5;
    private static final char SEPARATOR = '-';

    private final Object SELF_CHANGE = new NoCopySpan.Concrete();


    @Override
    public void afterTextChanged(Editable text)
    {
        if (text.getSpanStart(SELF_CHANGE) >= 0) return;

        text.setSpan(SELF_CHANGE, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        reformat(text);
        prettify(text);
        text.removeSpan(SELF_CHANGE);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
        // We don't do anything here, as all of the format should occur in afterTextChanged.
    }

    private static void reformat(Editable text)
    {
        boolean isSeparator;
        int length;
        for (int i = 0; i < text.length(); i++)
        {
            isSeparator = text.charAt(i) == SEPARATOR;

            if (isSeparator && ((length = i + 1) % PATTERN_LENGTH) != 0)
            {
                text.delete(i, length);
                --i;
            }
            else if ((!isSeparator) && (((length = i + 1) % PATTERN_LENGTH) == 0))
            {
                text.insert(i, Character.toString(SEPARATOR));
                ++i;
            }
        }
    }

    private static void prettify(Spannable text)
    {
        int spancount = 0;
        int length = text.length();
        for (int index = PATTERN_LENGTH - 1; index < length; index += PATTERN_LENGTH)
        {
            spancount = text.getSpans(index, index + 1, SeparatorSpan.class).length;
            if (spancount == 0) text.setSpan(new SeparatorSpan(), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    private static class SeparatorSpan extends StyleSpan
    {
        private SeparatorSpan()
        {
            super(Typeface.BOLD);
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            super.updateDrawState(ds);
            apply(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds)
        {
            super.updateMeasureState(ds);
            apply(ds);
        }

        private static void apply(TextPaint textPaint)
        {
            textPaint.setTextScaleX(2.0F * textPaint.getTextScaleX());
            if (ArrayUtils.contains(textPaint.drawableState, android.R.attr.state_focused))
            {
                textPaint.setColor(textPaint.linkColor);
            }
        }
    }


    /**
     * Holds the singleton instance of this {@link TextWatcher}.
     */
    private static final class InstanceHolder
    {
        private static final TextWatcher INSTANCE = new CardNumberFormatter();
    }

    /**
     * Attaches the {@linkplain CardNumberFormatter} as a view's text watcher.
     *
     * @param editText the {@link EditText} to attach this {@linkplain TextWatcher} to
     */
    public static void attachTo(@NonNull EditText editText)
    {
        editText.addTextChangedListener(InstanceHolder.INSTANCE);
    }


    protected CardNumberFormatter() {}
}
