/*
 * Holds the parameters for setting the security preference of the account identified by email. The
 * int preference is turned into text so that it fits a Parameter like the email, and fixed codes
 * are passed to the superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * SMAC Security Preference change request parameters.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "SecurityPreference"
})
public class SecPrefChangeRequestParams extends BaseMciRequestParams {

    Parameter Email;

    // @JsonProperty makes Jackson use the name SecPreference for this field.
    @JsonProperty("SecPreference")
    Parameter SecurityPreference;

    public SecPrefChangeRequestParams(String email, int securityPreference) {
        super("SecPrefRequest", "SECPREF");

        this.Email = new Parameter(email);
        // Integer.toString gives the plain decimal form, so 2 becomes "2" and -1 becomes "-1".
        this.SecurityPreference = new Parameter(Integer.toString(securityPreference));
    }
}
