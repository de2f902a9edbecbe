/*
 * Builds a request body carrying only the caller's login identifier as an Email Parameter. No
 * JsonPropertyOrder is set, so key order follows the serializer's defaults.
 */
package ph.com.telvanix.smac.accounts.api.model.recovery;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

public class AccountRecoveryRequestParams extends BaseMciRequestParams {
    Parameter Email;

    public AccountRecoveryRequestParams(String usernameOrEmail) {
        super("ForgotPassword", "FGPW");
        Email = new Parameter(usernameOrEmail);
    }
}
