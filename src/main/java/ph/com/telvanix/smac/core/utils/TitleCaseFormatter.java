package ph.com.telvanix.smac.core.utils;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.annotation.NonNull;

/**
 * Keeps a name field in title case as it is typed: the first letter of each whitespace-separated
 * word upper case, the rest lower case, for example <code>juan DELA cruz</code> becomes
 * <code>Juan Dela Cruz</code>.
 */
public class TitleCaseFormatter implements TextWatcher
{
    private final Object SELF_CHANGE = new NoCopySpan.Concrete();


    @Override
    public void afterTextChanged(Editable text)
    {
        if (text.getSpanStart(SELF_CHANGE) >= 0) return;

        text.setSpan(SELF_CHANGE, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            char cased = wordStart ? Character.toTitleCase(c) : Character.toLowerCase(c);
            // Only changed letters are replaced, so the cursor and the other characters stay.
            if (cased != c) text.replace(i, i + 1, String.valueOf(cased));
            wordStart = Character.isWhitespace(c);
        }
        text.removeSpan(SELF_CHANGE);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count)
    {
    }


    /**
     * Holds the singleton instance of this {@link TextWatcher}.
     */
    private static final class InstanceHolder
    {
        private static final TextWatcher INSTANCE = new TitleCaseFormatter();
    }

    /**
     * Attaches the {@linkplain TitleCaseFormatter} as a view's text watcher.
     *
     * @param editText the {@link EditText} to attach this {@linkplain TextWatcher} to
     */
    public static void attachTo(@NonNull EditText editText)
    {
        editText.addTextChangedListener(InstanceHolder.INSTANCE);
    }


    protected TitleCaseFormatter() {}
}
