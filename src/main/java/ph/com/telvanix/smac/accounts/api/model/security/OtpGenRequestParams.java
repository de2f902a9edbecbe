/*
 * Carries the card number and mobile number for a one-time-PIN generation request, with fixed
 * codes passed to the superclass. OtpVerRequestParams takes the same two values plus the PIN, so a
 * caller keeps both values for the later verification call.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * OTP Generation request params.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "CardNumber",
        "Mobile"
})
public class OtpGenRequestParams extends BaseMciRequestParams {

    Parameter CardNumber;

    Parameter Mobile;

    public OtpGenRequestParams(String cardNumber, String mobile) {
        super("OTPGen", "OTP-GEN");

        this.CardNumber = new Parameter(cardNumber);
        this.Mobile = new Parameter(mobile);
    }
}
