package ph.com.telvanix.smac.accounts;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Groups the whole part of an amount as it is typed, for example <code>1234567.5</code> becomes
 * <code>1,234,567.5</code>. It uses the same separators as {@link AmountKeyListener} (the default
 * locale's currency format) and inserts each grouping separator on its own, which is the one input
 * the key listener always lets through.
 */
public class AmountFormatter implements TextWatcher {

    private static final int GROUP_SIZE = 3;

    private final Object SELF_CHANGE = new NoCopySpan.Concrete();

    private final char mDecimalChar, mGroupingChar;

    public AmountFormatter() {
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // This is 0 when the currency format does not group digits; nothing is grouped then.
        mGroupingChar = format.isGroupingUsed() ? symbols.getGroupingSeparator() : 0;
        mDecimalChar = symbols.getMonetaryDecimalSeparator();
    }

    @Override
    public void afterTextChanged(Editable text) {
        if (mGroupingChar == 0 || text.getSpanStart(SELF_CHANGE) >= 0) return;

        text.setSpan(SELF_CHANGE, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int wholeEnd = TextUtils.indexOf(text, mDecimalChar);
        if (wholeEnd < 0) wholeEnd = text.length();
        // Drop the old separators of the whole part, then put one before every group of three
        // digits counted from the decimal point.
        for (int i = wholeEnd - 1; i >= 0; i--) {
            if (text.charAt(i) == mGroupingChar) {
                text.delete(i, i + 1);
                wholeEnd--;
            }
        }
        for (int i = wholeEnd - GROUP_SIZE; i > 0; i -= GROUP_SIZE) {
            text.insert(i, String.valueOf(mGroupingChar));
        }
        text.removeSpan(SELF_CHANGE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
