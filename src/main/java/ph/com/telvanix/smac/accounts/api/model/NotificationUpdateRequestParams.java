/*
 * Builds the body for the notification-preference update: base-class codes "NotifRequest" and
 * "NOTIF", the email, and the flags joined into one semicolon-separated Parameter.
 */
package ph.com.telvanix.smac.accounts.api.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder(value = { "RequestFormat", "FunctionCode", "ReferenceNo", "SourceSystem", "Email", "NotificationFlags" })
public class NotificationUpdateRequestParams extends BaseMciRequestParams {

	Parameter Email;

	// Sent under the JSON key "NotifDetails" rather than the field name.
	@JsonProperty("NotifDetails")
	Parameter NotificationFlags;

	public NotificationUpdateRequestParams(String email, Iterable<String> notificationFlags) {
		super("NotifRequest", "NOTIF");
		this.Email = new Parameter(email);
		// Joins in iteration order, e.g. [EMAIL, SMS] becomes "EMAIL;SMS", the same format
		// LoginResponse splits apart; an empty iterable yields "".
		this.NotificationFlags = new Parameter(TextUtils.join(";", notificationFlags));
	}
}
