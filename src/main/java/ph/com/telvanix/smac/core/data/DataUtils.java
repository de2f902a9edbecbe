package ph.com.telvanix.smac.core.data;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class DataUtils {
    /**
     * Four groups of four digits, with an optional single space or dash between groups. "1234-5678
     * 90123456" matches.
     */
    private static final Pattern CARD_NUMBER = Pattern.compile("\\d{4}(?:[ -]?\\d{4}){3}");
    private static final Pattern EMAIL_ADDRESS =
            Pattern.compile("[a-zA-Z0-9._\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(?:\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    /**
     * Optional "+63", "63" or "0" prefix, then 9 and nine more digits. Group 1 holds the 10-digit
     * number without the prefix.
     */
    private static final Pattern MOBILE_NUMBER = Pattern.compile("(?:\\+?63|0)?(9\\d{9})");
    private static final Pattern NON_DIGIT = Pattern.compile("\\D");

    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Checks if the input is a valid card number.
     *
     * @param input The input
     * @return true if the input is a valid card number, false otherwise
     */
    public static boolean isValidCardNumber(@NonNull CharSequence input) {
        // matches() requires the whole input to fit the pattern, not just part of it.
        return CARD_NUMBER.matcher(input).matches();
    }

    /**
     * Checks if the input is a valid email address.
     *
     * @param input The input
     * @return true if the input is a valid email address, false otherwise
     */
    public static boolean isValidEmailAddress(@NonNull CharSequence input) {
        return EMAIL_ADDRESS.matcher(input).matches();
    }

    /**
     * Checks if the input is a valid mobile number, optionally with the country code prefix or
     * the leading zero.
     *
     * @param input The input
     * @return true if the input is a valid mobile number, false otherwise
     */
    public static boolean isValidMobileNumber(@NonNull CharSequence input) {
        return MOBILE_NUMBER.matcher(input).matches();
    }

    /**
     * Checks if the input can be used as a valid password.
     *
     * @param input The input
     * @return true if the input can be used as valid password, false otherwise
     */
    public static boolean isValidPassword(@NonNull CharSequence input) {
        // Only the length is checked; any characters are accepted.
        return input.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Strips out all non-digit characters from the input.
     *
     * @param input The input
     * @return A numeric string, containing all digits in the input
     */
    public static String extractDigits(@NonNull CharSequence input) {
        return NON_DIGIT.matcher(input).replaceAll("");
    }

    /**
     * Extracts the mobile number from the input.
     *
     * @param input The input
     * @return The mobile number (without the leading zero or the prefix)
     */
    public static String extractMobileNumber(@NonNull CharSequence input) {
        // Throws for input that isDataUtils.isValidMobileNumber would reject. For example,
        // "+639171234567" yields "9171234567".
        Matcher m = MOBILE_NUMBER.matcher(input);
        if (!m.matches()) {
            throw new IllegalArgumentException("Cannot extract mobile number from " + input);
        }
        return m.group(1);
    }

    /**
     * Replaces part of the local address with asterisks (*) and leaves the domain intact.
     *
     * @param input The input email address.
     * @return The masked email address
     */
    public static String maskEmailAddress(@NonNull CharSequence input) {
        // Input without '@' gives index -1, and subSequence then throws.
        int index = StringUtils.indexOf(input, '@');
        CharSequence local = input.subSequence(0, index);
        CharSequence domain = input.subSequence(index, input.length());

        int len = local.length();
        // Keeps the first and the last two characters of the local part: "johndoe" becomes
        // "j****oe". Local parts of three characters or fewer are left as they are.
        return String.valueOf(len > 3
                ? (local.charAt(0) + StringUtils.repeat('*', len - 3) + local.subSequence(len - 2, len))
                : local)
                + domain.toString();
    }

    /**
     * Replaces part of the mobile number with asterisks.
     *
     * @param input The mobile number input.
     * @return The masked mobile number
     */
    @NonNull
    public static String maskMobileNumber(@NonNull CharSequence input) {
        String sub = extractMobileNumber(input);
        // sub is always 10 digits, so "9171234567" becomes "0917*****67".
        return "0" + sub.substring(0, 3) + "*****" + sub.substring(8);
    }

    private DataUtils() {

    }
}
