/*
 * Builds a request body whose only own entry is a card number, wrapped as a CardNumber Parameter.
 * No JsonPropertyOrder is set.
 */
package ph.com.telvanix.smac.accounts.api.model.recovery;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

public class EmailRecoveryRequestParams extends BaseMciRequestParams {
    Parameter CardNumber;

    public EmailRecoveryRequestParams(String pkasCardNumber) {
        super("RequestFormat", "FGEMAIL");
        CardNumber = new Parameter(pkasCardNumber);
    }
}
