/*
 * Common response body read by Jackson from the MessageCode and MessageText fields, ignoring
 * unknown properties. MciApiCall uses isValid and isSuccess to choose between onResponse,
 * onClientError and onUnexpectedException.
 */
package ph.com.telvanix.smac.core.api.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE, getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseMciResponse {

    /**
     * Known MessageCode values callers can compare against getMessageCode(); only CODE_SUCCESS and
     * CODE_SUCCESS_OTP affect isSuccess.
     */
    public static final String CODE_CARD_BLOCKED = "SMACAPI-1007";
    public static final String CODE_INSUFFICIENT_BALANCE = "SMACAPI-2028";
    public static final String CODE_DEST_CARD_NOT_FOUND = "SMACAPI-2031";
    public static final String CODE_DEST_CARD_INVALID = "SMACAPI-2033";
    public static final String CODE_NO_NETWORK_LINKED = "SMACAPI-2037";
    public static final String CODE_SUCCESS = "SMACAPI-0000";
    public static final String CODE_SUCCESS_OTP = "OLS-0000";
    public static final String CODE_NO_SECURITY_QUESTIONS = "SMACAPI-2022";
    public static final String CODE_EMAIL_NOT_FOUND = "SMACAPI-2004";
    public static final String CODE_EMAIL_REGISTERED = "SMACAPI-2058";

    String MessageCode;
    String MessageText;

    protected BaseMciResponse() {
    }

    public String getMessageCode() {
        return MessageCode;
    }

    public String getMessageText() {
        return MessageText;
    }

    /**
     * True for either success code; any other code, including null, makes MciApiCall report a
     * client error.
     */
    public boolean isSuccess() {
        return CODE_SUCCESS.equals(MessageCode) || CODE_SUCCESS_OTP.equals(MessageCode);
    }

    /**
     * Requires both fields to be non-null and not whitespace-only; a body failing this is treated
     * as having no response.
     */
    public boolean isValid() {
        return StringUtils.isNoneBlank(MessageCode, MessageText);
    }

    @NonNull
    @Override
    public String toString() {
        // Renders, for example, "[SMACAPI-0000] OK", and prints null for any missing field.
        return "[" + MessageCode + "] " + MessageText;
    }

}
