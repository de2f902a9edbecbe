/*
 * Declares a source-only marker annotation whose constants hold the social network codes; being
 * source-retained, it leaves nothing to check at runtime.
 */
package ph.com.telvanix.smac.accounts.api.model.social;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Available social networks.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface Network {
    String NETWORK_FACEBOOK = "01";
    String NETWORK_GOOGLE = "02";
}
