/*
 * Carries the card number, mobile number and entered PIN for a one-time-PIN validation request,
 * with fixed codes passed to the superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * OTP Verification request params.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "CardNumber",
        "Mobile",
        "PinCode"
})
public class OtpVerRequestParams extends BaseMciRequestParams {

    Parameter CardNumber;

    Parameter Mobile;

    // The PIN is kept as a String, so a value such as "0123" keeps its leading zero.
    Parameter PinCode;

    public OtpVerRequestParams(String cardNumber, String mobile, String pinCode) {
        super("OTPVal", "OTP-VAL");

        this.CardNumber = new Parameter(cardNumber);
        this.Mobile = new Parameter(mobile);
        this.PinCode = new Parameter(pinCode);
    }
}
