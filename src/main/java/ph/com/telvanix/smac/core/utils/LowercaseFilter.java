/*
 * Input filter that lowercases inserted text with one fixed locale. Ranges with no uppercase or
 * titlecase code point pass unchanged; others are replaced by their lowercase form, keeping spans
 * when the source has them. One instance per locale is created on first request and cached in
 * sCache.
 */
package ph.com.telvanix.smac.core.utils;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.Locale;
import java.util.Map;

public class LowercaseFilter implements InputFilter
{
    private static final Map<Locale, LowercaseFilter> sCache = new ArrayMap<>();

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Titlecase code points such as "ǅ" are checked too, since they do not count as uppercase;
        // e.g. "HeLLo" fails the check and becomes "hello".
        if (isLowerCased(source, start, end)) return null;

        String newText = source.subSequence(start, end).toString();
        // Lowercasing follows mLocale, and the result can differ in length from the source.
        newText = newText.toLowerCase(mLocale);

        if (source instanceof Spanned)
        {
            SpannableString spannableString = new SpannableString(newText);
            TextUtils.copySpansFrom((Spanned) source, start, end, Object.class, spannableString, 0);
            return spannableString;
        }
        else
        {
            return newText;
        }
    }

    private static boolean isLowerCased(CharSequence text, int start, int end)
    {
        int codePoint;
        for (int i = start; i < end; i += Character.charCount(codePoint))
        {
            codePoint = Character.codePointAt(text, i);
            if (Character.isTitleCase(codePoint) || Character.isUpperCase(codePoint)) return false;
        }
        return true;
    }

    /**
     * Uses the default locale current at the time of the call; after a locale change a different
     * cached instance is returned.
     */
    public static LowercaseFilter getInstance()
    {
        return getInstance(Locale.getDefault());
    }

    public static LowercaseFilter getInstance(@NonNull Locale locale)
    {
        // The first lookup without the lock serves the cached case; it is repeated under the lock
        // so two threads asking for a new locale create one filter.
        LowercaseFilter filter = sCache.get(locale);
        if (filter == null)
        {
            synchronized (sCache)
            {
                filter = sCache.get(locale);
                if (filter == null)
                {
                    filter = new LowercaseFilter(locale);
                    sCache.put(locale, filter);
                }
            }
        }
        return filter;
    }

    private final Locale mLocale;

    protected LowercaseFilter(@NonNull Locale locale)
    {
        mLocale = locale;
    }
}
