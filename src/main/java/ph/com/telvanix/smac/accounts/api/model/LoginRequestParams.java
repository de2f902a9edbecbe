/*
 * Builds the login request body: base-class codes "LogRequest" and "LOG" plus the email and
 * password, each wrapped in a Parameter and serialized in the annotation's fixed key order.
 */
package ph.com.telvanix.smac.accounts.api.model;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder(value = { "RequestFormat", "FunctionCode", "ReferenceNo", "SourceSystem", "Email", "Password" })
public class LoginRequestParams extends BaseMciRequestParams {

	Parameter Email, Password;

	public LoginRequestParams(String email, String password) {
		super("LogRequest", "LOG");
		this.Email = new Parameter(email);
		this.Password = new Parameter(password);
	}
}
