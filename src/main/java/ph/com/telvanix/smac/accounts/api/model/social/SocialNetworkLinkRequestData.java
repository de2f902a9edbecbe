/*
 * Holds the parameters for linking a social network account, given by network code and network
 * email, to the account identified by email. The values are wrapped in Parameter objects, and
 * fixed codes are passed to the superclass.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Social Network link request params.
 */
@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "Network",
        "NetworkEmail"
})
public class SocialNetworkLinkRequestData extends BaseMciRequestParams {

    Parameter Email;

    // The @Network marker on the constructor argument is source-only, so any string reaches this
    // field unchecked at runtime.
    @JsonProperty("SocialLink")
    Parameter Network;

    @JsonProperty("SocialNetEmail")
    Parameter NetworkEmail;

    public SocialNetworkLinkRequestData(String email, @Network String network, String networkEmail) {
        super("SocialNetLnkRequest", "SOCNETLNK");

        this.Email = new Parameter(email);
        this.Network = new Parameter(network);
        this.NetworkEmail = new Parameter(networkEmail);
    }
}
