/*
 * Holds the parameters for logging in through a social network, using the network code and the
 * email known on that network. No account email is sent separately. Fixed codes are passed to the
 * superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Social Network login Request params.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "NetworkEmail",
        "Network"
})
public class SocialNetworkLoginRequestParams extends BaseMciRequestParams {

    @JsonProperty("SocNetLink")
    Parameter Network;

    // NetworkEmail is sent under the name Email, so the network address fills the field other
    // requests use for the account email.
    @JsonProperty("Email")
    Parameter NetworkEmail;

    public SocialNetworkLoginRequestParams(@Network String network, String networkEmail) {
        super("LogSocNetRequest", "LOGSOCNET");

        this.Network = new Parameter(network);
        this.NetworkEmail = new Parameter(networkEmail);
    }
}
