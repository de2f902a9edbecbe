/*
 * Holds the parameters for changing the password of the account identified by email. It sends the
 * current and the new password together, each wrapped in a Parameter, with fixed codes passed to
 * the superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "Password",
        "NewPassword"
})
public class PasswordChangeRequestParams extends BaseMciRequestParams {

    Parameter Email;

    // @JsonProperty makes Jackson use the name CurrentPassword for this field instead of Password.
    @JsonProperty("CurrentPassword")
    Parameter Password;

    Parameter NewPassword;

    public PasswordChangeRequestParams(String email, String password, String newPassword) {
        super("ResetPassword", "RESPW");

        this.Email = new Parameter(email);
        this.Password = new Parameter(password);
        this.NewPassword = new Parameter(newPassword);
    }
}
