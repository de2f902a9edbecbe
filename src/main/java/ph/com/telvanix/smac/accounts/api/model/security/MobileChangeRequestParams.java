/*
 * Holds the parameters for updating the mobile number of the account identified by email. The
 * constructor passes fixed codes to the superclass and wraps both values in Parameter objects.
 */
package ph.com.telvanix.smac.accounts.api.model.security;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Mobile comes before Email here, though the fields are declared the other way round; Jackson
 * follows this list, not declaration order.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Mobile",
        "Email"
})
public class MobileChangeRequestParams extends BaseMciRequestParams {

    Parameter Email;

    Parameter Mobile;

    public MobileChangeRequestParams(String email, String mobile) {
        super("UpdateMobile", "UPDMOB");

        this.Email = new Parameter(email);
        this.Mobile = new Parameter(mobile);
    }
}
