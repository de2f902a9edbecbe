/*
 * Builds the request body that sets a new password for a login identifier. It wraps both strings
 * as Parameter values serialized after the four header entries, Email first and NewPassword last.
 */
package ph.com.telvanix.smac.accounts.api.model.recovery;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "NewPassword"
})
public class PasswordResetRequestParams extends BaseMciRequestParams {
    Parameter Email;
    Parameter NewPassword;

    public PasswordResetRequestParams(String usernameOrEmail, String newPassword) {
        super("ChangePassword", "CPW");
        Email = new Parameter(usernameOrEmail);
        NewPassword = new Parameter(newPassword);
    }
}
