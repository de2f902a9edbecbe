/*
 * Keeps a card-number field in the shape of sixteen digits grouped in fours by hyphens. After each
 * edit the text is checked against that shape. When the check fails, the digits are pulled out,
 * capped at sixteen, and rebuilt with hyphens, and the result replaces the whole text.
 */
package ph.com.telvanix.sm.smac.event;

import android.text.Editable;
import android.text.TextWatcher;

public class CardNumberFormatter implements TextWatcher {

    private static final char DIVIDER = '-';
    private static final int DIVIDER_POSITION = 4;
    private static final int DIVIDER_MODULO = DIVIDER_POSITION + 1; // means divider position is every 5th symbol beginning with 1
    private static final int TOTAL_DIGITS = 16;
    /**
     * 16 digits plus 16 / 4 - 1 = 3 dividers gives 19 symbols.
     */
    private static final int TOTAL_SYMBOLS = TOTAL_DIGITS + TOTAL_DIGITS / DIVIDER_POSITION - 1;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isInputCorrect(s, TOTAL_SYMBOLS, DIVIDER_MODULO, DIVIDER)) {
            // Replacing the text fires this watcher again, but the rebuilt string passes the
            // check, so the second pass changes nothing and the recursion stops. Typing a fifth
            // digit after 1234 turns 12345 into 1234-5.
            s.replace(0, s.length(), buildCorrectString(getDigitArray(s, TOTAL_DIGITS), DIVIDER_POSITION, DIVIDER));
        }
    }

    // Check if input is correct
    private boolean isInputCorrect(Editable s, int totalSymbols, int dividerModulo, char divider) {
        boolean isCorrect = s.length() <= totalSymbols; // check size of entered string
        for (int i = 0; i < s.length(); i++) { // check that every element is right
            // With a modulo of 5, the dividers must sit at indexes 4, 9 and 14.
            if (i > 0 && (i + 1) % dividerModulo == 0) {
                isCorrect &= divider == s.charAt(i);
            } else {
                isCorrect &= Character.isDigit(s.charAt(i));
            }
        }
        return isCorrect;
    }

    // Insert the divider after every 'dividerPosition' digits
    private String buildCorrectString(char[] digits, int dividerPosition, char divider) {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; i++) {
            // Unfilled slots keep the default char 0, which no digit equals, so they are skipped.
            // A divider follows indexes 3, 7 and 11 but never the last one, so four digits alone
            // rebuild as 1234- with a trailing divider.
            if (digits[i] != 0) {
                formatted.append(digits[i]);
                if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0)) {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    // Collect the digits of the string, dropping everything else
    private char[] getDigitArray(final Editable s, final int size) {
        char[] digits = new char[size];
        int index = 0;
        for (int i = 0; i < s.length() && index < size; i++) {
            char current = s.charAt(i);
            if (Character.isDigit(current)) {
                digits[index] = current;
                index++;
            }
        }
        return digits;
    }
}
