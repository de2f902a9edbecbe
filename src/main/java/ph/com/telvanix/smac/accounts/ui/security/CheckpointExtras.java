/*
 * Holds the intent extra keys and a custom result code shared by the checkpoint screens and the
 * verification activities they start.
 */
package ph.com.telvanix.smac.accounts.ui.security;

public final class CheckpointExtras {

    /**
     * Same value as Activity.RESULT_FIRST_USER, so it can't collide with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_TRY_ANOTHER_WAY = 1;

    public static final String CARD_NUMBER = "smac.extra.CARD_NUMBER";
    public static final String MOBILE = "smac.extra.MOBILE_NUMBER";
    public static final String EMAIL = "smac.extra.EMAIL";
    public static final String SECURITY_PREFERENCE = "smac.extra.SECURITY_PREFERENCE";
    public static final String WITH_SECURITY_QUESTION = "smac.extra.WITH_SECURITY_QUESTION";
    public static final String ACTIVITY_TITLE_ID = "smac.extra.TITLE_ID";
    public static final String PAGE_TITLE = "smac.extra.PAGE_TITLE";
    public static final String PAGE_MESSAGE = "smac.extra.PAGE_MESSAGE";
    public static final String SHOW_ANOTHER_WAY = "smac.extra.SHOW_ANOTHER_WAY";
    /**
     * Only the string value travels in intents, and it differs from the constant's name.
     */
    public static final String SHOW_OTP_ERROR = "smac.extra.SHOW_RESEND_ERROR";

    private CheckpointExtras() {
        // prevent instantiation
    }
}
