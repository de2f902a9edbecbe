/*
 * Holds the parameters for asking for a random security question for the account identified by
 * email. The answer arrives as a SecQuestionResponse.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * SMAC Requests for a security question request parameters.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "RequestType",
        "Remarks"
})
public class SecQuestionRequestParams extends BaseMciRequestParams {

    Parameter Email;

    Parameter RequestType;

    Parameter Remarks;

    public SecQuestionRequestParams(String email) {
        super("SecQuestionRandom", "SECRAN");

        this.Email = new Parameter(email);
        // RequestType and Remarks take no caller input; both are always sent as the placeholder
        // "-".
        this.RequestType = new Parameter("-");
        this.Remarks = new Parameter("-");
    }
}
