/*
 * Holds the request for the social network details of the account identified by email. The answer
 * comes back as SocialNetworkDataResponse.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

/**
 * Social Network data request params.
 */
public class SocialNetworkDataRequestParams extends BaseMciRequestParams {

    Parameter Email;

    public SocialNetworkDataRequestParams(String email) {
        super("GetSocialEmail", "GETSOCEML");

        this.Email = new Parameter(email);
    }
}
