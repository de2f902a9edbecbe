/*
 * Builds the parameters for an activation-link request. The constructor passes two fixed codes to
 * the superclass and wraps the given email in a Parameter.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Email Activation request params.
 */
public class EmailActivationRequestParams extends BaseMciRequestParams {

    Parameter Email;

    public EmailActivationRequestParams(String email) {
        super("activationlink", "ACCREG");

        this.Email = new Parameter(email);
    }
}
