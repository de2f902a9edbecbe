/*
 * Decodes the login reply: top-level Email and Password plus a nested LoginDetails record. Lombok
 * generates getters for the plain detail fields. JsonNode setters turn boolean-or-number flags
 * into booleans and turn the semicolon list of notification flags into a sorted set.
 */
package ph.com.telvanix.smac.accounts.api.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;
import java.util.TreeSet;

import lombok.Getter;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

public class LoginResponse extends BaseMciResponse {

	String Email, Password;

	AccountDetails LoginDetails;

	LoginResponse() {
	}

	public String getEmail() {
		return Email;
	}

	public String getPassword() {
		return Password;
	}

	public AccountDetails getAccountDetails() {
		return LoginDetails;
	}

	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AccountDetails {

		@Getter
		int LoginStatus;
		@Getter
		@JsonProperty("MobileNo")
		String Mobile;
		@Getter
		@JsonProperty("PrimaryCard")
		String PrimaryCardNumber;
		@Getter
		@JsonProperty("SecPreference")
		int SecurityPreference;

		@Getter
		boolean WithSecurityQuestions;

		// The server sends either a JSON boolean or 1/0
		@JsonSetter("WithSQ")
		void setWithSecurityQuestions(JsonNode value) {
			WithSecurityQuestions = value.isBoolean() ? value.booleanValue() : (value.asInt() == 1);
		}

		boolean AcceptedTerms;

		public boolean hasAcceptedTerms() {
			return AcceptedTerms;
		}

		@JsonSetter("Consent")
		void setHasAcceptedTerms(JsonNode value) {
			AcceptedTerms = value.isBoolean() ? value.booleanValue() : (value.asInt() == 1);
		}

		@Getter
		@JsonProperty("TCVersion")
		String AcceptedTermsVersion;

		/**
		 * Private, so Jackson fills it only through the setter below, and the getter returns null
		 * if the reply has no Notification key.
		 */
		private Set<String> NotificationFlags;

		public Set<String> getNotificationFlags() {
			return NotificationFlags;
		}

		// Flags arrive as a semicolon-separated list
		@JsonSetter("Notification")
		void setNotificationFlags(JsonNode Notification) {
			// Each call replaces the set; the TreeSet keeps flags sorted and unique, e.g.
			// "SMS;;EMAIL;SMS" becomes {EMAIL, SMS}.
			NotificationFlags = new TreeSet<>();
			for (String flag : TextUtils.split(Notification.asText(), ";"))
				if (!flag.isEmpty())
					NotificationFlags.add(flag);
		}

		AccountDetails() {
		}
	}
}
