/*
 * Builds the account-data request body: base-class codes "myprofile" and "ACC" plus the email
 * wrapped in a Parameter.
 */
package ph.com.telvanix.smac.accounts.api.model;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

public class AccountDataRequestParams extends BaseMciRequestParams {

	Parameter Email;

	public AccountDataRequestParams(String email) {
		super("myprofile", "ACC");
		this.Email = new Parameter(email);
	}
}
