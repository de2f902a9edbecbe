/*
 * Receives the social network links of an account, each one a network code paired with the email
 * used on that network. Jackson fills the set, and getLinks hands it out. Unknown properties
 * inside each link entry are ignored.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Set;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

/**
 * Social Network data response.
 */
public class SocialNetworkDataResponse extends BaseMciResponse {

    /**
     * With ACCEPT_SINGLE_VALUE_AS_ARRAY, a lone object in place of an array is read as a set
     * holding that one Link.
     */
    @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
    @JsonProperty("SocialEmailDetails")
    Set<Link> Links;

    SocialNetworkDataResponse() { }

    /**
     * A missing list leaves the field null; it is then replaced once by Collections.emptySet(),
     * which is immutable, so callers cannot add to it.
     */
    public Set<Link> getLinks() {
        return Links == null
                ? (Links = Collections.emptySet())
                : Links;
    }

    /**
     * SocialLink holds the network code, one of the Network constants, and SocialEmail the address
     * used on that network.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Link {

        @JsonProperty("SocialLink")
        private String Network;

        @JsonProperty("SocialEmail")
        private String Email;

        Link() { }

        public String getNetwork() {
            return this.Network;
        }

        public String getEmail() {
            return this.Email;
        }
    }
}
