/*
 * Holds the parameters for removing a social network link from the account identified by email.
 * The network code is wrapped in a Parameter like the email, and fixed codes are passed to the
 * superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Social Network unlink request params.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "Network"
})
public class SocialNetworkUnlinkRequestParams extends BaseMciRequestParams {

    Parameter Email;

    // Renamed SocialLink, the same name the link request and the data response use for the network
    // code.
    @JsonProperty("SocialLink")
    Parameter Network;

    public SocialNetworkUnlinkRequestParams(String email, @Network String network) {
        super("SocialNetUnLnkRequest", "SOCNETULNK");

        this.Email = new Parameter(email);
        this.Network = new Parameter(network);
    }
}
