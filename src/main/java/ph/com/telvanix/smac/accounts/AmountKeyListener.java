package ph.com.telvanix.smac.accounts;

import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.text.method.KeyListener;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Key listener for amount entry. It accepts digits, the decimal separator and grouping separators,
 * keeps at most maxDigits whole digits and at most the currency format's maximum fraction digits,
 * and places separators only where they fit.
 */
public class AmountKeyListener extends DigitsKeyListener {

    private static final String TAG = "smac_AmountKeyL";

    private final char mDecimalChar, mGroupingChar;
    private final int mMaxDecimalDigits, mMaxWholeDigits;

    private char[] mAccepted;

    public static KeyListener newInstance(int maxDigits) {
        return newInstance(maxDigits, Locale.getDefault());
    }

    public static KeyListener newInstance(int maxDigits, Locale locale) {
        AmountKeyListener listener;
        // The locale reaches the DigitsKeyListener base only on API O and up. Below that, the
        // locale argument is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listener = new AmountKeyListener(maxDigits, locale);
        } else {
            listener = new AmountKeyListener(maxDigits);
        }
        return listener;
    }

    protected AmountKeyListener(int maxDigits) {
        super(false, true);
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance();
        mMaxDecimalDigits = format.getMaximumFractionDigits();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // This is 0 when the currency format does not group digits.
        mGroupingChar = format.isGroupingUsed()? symbols.getGroupingSeparator() : 0;
        mDecimalChar = symbols.getMonetaryDecimalSeparator();
        mMaxWholeDigits = maxDigits;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    protected AmountKeyListener(int maxDigits, Locale locale) {
        super(locale, false, true);
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        mMaxDecimalDigits = format.getMaximumFractionDigits();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        mGroupingChar = format.isGroupingUsed()? symbols.getGroupingSeparator() : 0;
        mDecimalChar = symbols.getMonetaryDecimalSeparator();
        mMaxWholeDigits = maxDigits;
    }

    @Override
    @NonNull
    protected char[] getAcceptedChars() {
        if (mAccepted == null) {
            char[] base = super.getAcceptedChars();
            // If the base set already holds the decimal separator, only the grouping separator is
            // added. Otherwise the decimal separator is added and the grouping separator is not.
            mAccepted = (ArrayUtils.contains(base, mDecimalChar))?
                    ArrayUtils.add(base, mGroupingChar) :
                    ArrayUtils.add(base, mDecimalChar);
        }
        return mAccepted;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Empty input is a deletion, and returning null accepts it unchanged.
        if (source.length() == 0) return null;

        SpannableStringBuilder builder = null;

        // Filter characters that are non-digit
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);

        if (filtered != null) {
            // Input was empty or rejected (entirely)
            if (filtered.length() == 0) return "";

            source = filtered;
            start = 0;
            end = filtered.length();
        }

        int selGroupingChar = TextUtils.lastIndexOf(dest, mGroupingChar);
        int selDecimalChar = TextUtils.indexOf(dest, mDecimalChar);

        boolean containsFormattingChar = true;
        // When the input is exactly the grouping separator, this check is skipped, so this step never drops it.
        if (!TextUtils.equals(source, String.valueOf(mGroupingChar))) {
            containsFormattingChar = TextUtils.indexOf(dest, mGroupingChar, 0, dstart) >= 0;
            if (!containsFormattingChar)
                containsFormattingChar = TextUtils.indexOf(dest, mGroupingChar, dend, dest.length()) >= 0;
        }

        // Drop grouping characters from the input unless the text keeps
        // one outside the replaced range
        if (!containsFormattingChar) {
            for (int i = end-1; i >= start; i--) {
                if (source.charAt(i) == mGroupingChar) {
                    if (builder == null) {
                        builder = new SpannableStringBuilder(source, start, end);
                    }
                    builder.delete(i-start, i-start+1);
                }
            }
        }

        // No remaining characters pass the filter
        if (builder != null) {
            if (builder.length() == 0) return "";

            source = builder;
            start = 0;
            end = builder.length();
        }

        int firstGroupingChar = TextUtils.indexOf(source, mGroupingChar, start, end);
        int firstDecimalChar = TextUtils.indexOf(source, mDecimalChar, start, end);
        // With no decimal separator in the input, MAX_VALUE keeps i > firstDecimalChar false.
        if (firstDecimalChar < 0) firstDecimalChar = Integer.MAX_VALUE;

        // Whether the text has a decimal point before, or a grouping character after, the input
        boolean validLeftOfDecimal = selDecimalChar >= 0 && selDecimalChar < dstart;
        // This is true when the text keeps a grouping separator at or after the replaced range. A
        // decimal separator typed there would land before grouping.
        boolean validRightOfDecimal = selGroupingChar >= dend;

        // Drop grouping characters after a decimal point and decimal characters
        // before a grouping character
        for (int i = end - 1; i >= start; i--) {
            char c = source.charAt(i);
            if (c == mGroupingChar) {
                if (validLeftOfDecimal || i > firstDecimalChar) {
                    // Delete grouping character
                    if (builder == null) {
                        builder = new SpannableStringBuilder(source, start, end);
                    }
                    builder.delete(i - start, i - start + 1);
                }
            } else if (c == mDecimalChar && (validRightOfDecimal || i < firstGroupingChar)) {
                // Delete decimal character
                if (builder == null) {
                    builder = new SpannableStringBuilder(source, start, end);
                }
                builder.delete(i - start, i - start + 1);
            }
        }

        if (builder != null) {
            if (builder.length() == 0) return "";

            source = builder;
            start = 0;
            end = builder.length();
        }

        // Count no. of whole digits and find the whole part of the input
        int wholeDigits;
        int wholeStart = source.length();
        int wholeEnd;

        // The text's decimal point lies outside the replaced range [dstart, dend), so it survives
        // the edit.
        if (selDecimalChar >= 0 && (dstart > selDecimalChar || selDecimalChar >= dend)) {
            // The text keeps its decimal point
            if (selDecimalChar < dend) {
                // Input goes after the decimal point, so it holds no whole digits
                wholeDigits = -1;
                // wholeStart stays at source.length(), so the trimming loop below does not run.
                wholeEnd = 0;
            } else {
                // Input goes before the decimal point
                wholeDigits = countDigits(dest, 0, dstart) +
                        countDigits(dest, dend, selDecimalChar);
                wholeEnd = end;
                wholeStart = start;
            }
        } else {
            // Any decimal point comes from the input
            wholeDigits = countDigits(dest, 0, dstart);
            wholeEnd = TextUtils.indexOf(source, mDecimalChar, start, end);
            if (wholeEnd < 0) {
                // Digits after the replaced text are whole digits too
                wholeDigits += countDigits(dest, dend, dest.length());
                wholeEnd = end;
            }
            wholeStart = start;
        }

        // Count digits in source string
        wholeDigits += countDigits(source, wholeStart, wholeEnd);

        // Drop the input's last whole digits while the limit is exceeded
        for (int i = wholeEnd-1; i >= wholeStart; i--) {
            char c = source.charAt(i);
            if (c == mGroupingChar || c == mDecimalChar)
                continue;

            if (wholeDigits > mMaxWholeDigits) {
                if (builder == null) {
                    builder = new SpannableStringBuilder(source, start, end);
                }
                builder.delete(i - start, i - start + 1);
            }
            // The count drops for kept and deleted digits alike, so deleting stops once the digits
            // left of i fit the limit.
            wholeDigits--;
        }

        if (builder != null) {
            if (builder.length() == 0) return "";

            source = builder;
            start = 0;
            end = builder.length();
        }

        if (selDecimalChar >= 0 && (dstart > selDecimalChar || selDecimalChar >= dend)) {
            // The text keeps its decimal point
            if (selDecimalChar < dstart) {
                int destDecimalLen = dest.length() - selDecimalChar - 1;
                // This is the net change in length past the decimal point: input length minus the
                // replaced length.
                int newDecimalLen = end - start - dend + dstart;
                // Consider added text after removed text
                int fractionDigits = destDecimalLen + newDecimalLen;
                if (fractionDigits > mMaxDecimalDigits) {
                    // Trim digits in source string because it's too long
                    if (builder == null) {
                        builder = new SpannableStringBuilder(source, start, end);
                    }
                    // Drop the input's trailing characters beyond the limit
                    int sourceLen = end - start;
                    // Despite its name, this is how many input characters are kept. For example,
                    // with a limit of 2, typing "67" after "1.5" gives 3 fraction digits, so 1
                    // character is kept and the text becomes "1.56".
                    int deleteLen = Math.max(sourceLen - (fractionDigits - mMaxDecimalDigits), 0);
                    builder.delete(start + deleteLen, start + sourceLen);
                }
            }
        } else {
            // Any decimal point comes from the input
            int decimalIndex = TextUtils.indexOf(source, mDecimalChar, start, end);
            // Check that decimal point exists in the input
            if (start <= decimalIndex && decimalIndex < end) {
                // Count digits after decimal point in new string (including previous text)
                int fractionDigits = dest.length() - dend + (end - decimalIndex - 1);
                // For example, with a limit of 2, typing "1.234" into empty text gives 3 fraction
                // digits, so 4 of the 5 characters are kept and the input becomes "1.23".
                if (fractionDigits > mMaxDecimalDigits) {
                    // Remove extra character as it exceeds limit
                    if (builder == null) {
                        builder = new SpannableStringBuilder(source, start, end);
                    }
                    int sourceLen = end - start;
                    // Drop the input's trailing characters beyond the limit
                    int deleteLen = Math.max(sourceLen - (fractionDigits - mMaxDecimalDigits), 0);
                    builder.delete(start + deleteLen, start + sourceLen);
                }
            }
        }

        if (builder != null)
            return builder;

        // This is null when the base filter accepted the input unchanged, which tells the
        // framework to keep it as typed.
        return filtered;
    }

    /**
     * Every character that is not a separator counts. After the base filter, those are the digits.
     */
    private int countDigits(CharSequence source, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == mGroupingChar || c == mDecimalChar)
                continue;

            sum++;
        }
        return sum;
    }
}
