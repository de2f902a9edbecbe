/*
 * Input filter that keeps inserted text to printable ASCII plus tab through carriage return.
 * Insertions already in that range pass unchanged; others lose their accents first, so é becomes
 * e, and any character still outside the range is dropped. One shared instance is exposed through
 * getInstance.
 */
package ph.com.telvanix.smac.core.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

public class AsciiFilter implements InputFilter
{
    private static final AsciiFilter sInstance = new AsciiFilter();

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Returning null tells the platform to accept the source range as typed.
        if (containsOnlyAscii(source, start, end)) return null;

        String newText = source.subSequence(start, end).toString();
        // Stripping accents before removing characters keeps the base letter: "café" becomes
        // "cafe" rather than "caf".
        newText = StringUtils.stripAccents(newText);
        newText = stripNonAscii(newText);

        if (source instanceof Spanned)
        {
            SpannableString spannableString = new SpannableString(newText);
            // The replacement can be shorter than the source, so span copying is capped at its
            // length; e.g. source "aé€" with end 3 becomes "ae", so spans are copied from start to
            // start + 2.
            TextUtils.copySpansFrom((Spanned) source, start, Math.min(end, start + newText.length()), Object.class, spannableString, 0);
            return spannableString;
        }
        else
        {
            return newText;
        }
    }

    private static boolean isAsciiCharacter(int codePoint)
    {
        return (' ' <= codePoint && codePoint <= '~') ||  // normal ASCII characters
                ('\t' <= codePoint && codePoint <= '\r');  // various white spaces
    }

    private static boolean containsOnlyAscii(CharSequence text, int start, int end)
    {
        int codePoint;
        for (int i = start; i < end; i += Character.charCount(codePoint))
        {
            codePoint = Character.codePointAt(text, i);
            if (!isAsciiCharacter(codePoint)) return false;
        }
        return true;
    }

    private static String stripNonAscii(CharSequence sequence)
    {
        StringBuilder builder = new StringBuilder(sequence);
        int i = 0;
        while (i < builder.length())
        {
            int codePoint = Character.codePointAt(builder, i);
            if (isAsciiCharacter(codePoint))
            {
                // Every kept code point is a single char, so the index moves by one; after a
                // deletion it stays put because the next character shifts into position i.
                i++;
            }
            else
            {
                // Deletes both chars of a surrogate pair, so no half pair is left behind.
                builder.delete(i, i + Character.charCount(codePoint));
            }
        }
        return builder.toString();
    }

    public static AsciiFilter getInstance()
    {
        return sInstance;
    }

    protected AsciiFilter() {}
}
