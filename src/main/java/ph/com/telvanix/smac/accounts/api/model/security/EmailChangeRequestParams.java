/*
 * Holds the parameters for changing a user's email, pairing the current address with the new one.
 * The constructor hands two fixed codes to the superclass and wraps both strings in Parameter
 * objects. The annotated order places the current Email before NewEmail.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * SMAC user changing its email parameters.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "NewEmail"
})
public class EmailChangeRequestParams extends BaseMciRequestParams {

    Parameter Email;

    Parameter NewEmail;

    public EmailChangeRequestParams(String email, String newEmail) {
        super("change_email", "CEMAIL");

        this.Email = new Parameter(email);
        this.NewEmail = new Parameter(newEmail);
    }
}
