/*
 * Decodes the account-data reply into two flags and a list of card records, then exposes the cards
 * as domain Card objects. Jackson fills the flags through JsonNode setters that accept either a
 * boolean or a number. It fills each nested CardDetails straight from package-private fields,
 * parsing dates with fixed patterns in the Manila time zone and amounts with MoneyDeserializer.
 * getCards converts each record through Card.Builder on every call.
 */
package ph.com.telvanix.smac.accounts.api.model;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ph.com.telvanix.smac.core.api.MoneyDeserializer;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.Card;

public class AccountDataResponse extends BaseMciResponse {

	boolean EmailVerified;
	boolean DisplayVirtualCard;
	/**
	 * Lets a single MemberDetails object be read as a one-element list, so an account with one
	 * card still fills Cards.
	 */
	@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
	@JsonProperty("MemberDetails")
	List<CardDetails> Cards;

	AccountDataResponse() {
	}

	public boolean isEmailVerified() {
		return EmailVerified;
	}

	// The server sends either a JSON boolean or 1/0
	@JsonSetter("EmailVerify")
	void setEmailVerified(JsonNode value) {
		// true gives true; 1 gives true; 0, 2 or text that asInt cannot parse as a number gives
		// false, since asInt falls back to 0.
		EmailVerified = value.isBoolean() ? value.booleanValue() : (value.asInt() == 1);
	}

	public boolean shouldDisplayVirtualCard() {
		return DisplayVirtualCard;
	}

	@JsonSetter("VirtualCard")
	void setShouldDisplayVirtualCard(JsonNode value) {
		DisplayVirtualCard = value.isBoolean() ? value.booleanValue() : (value.asInt() == 1);
	}

	@NonNull
	public Set<Card> getCards() {
		// Cards stays null when MemberDetails is absent from the reply, and callers then get an
		// empty set rather than null.
		if (Cards == null)
			return Collections.emptySet();
		// The LinkedHashSet keeps the server's order, and a card equal to an earlier one under
		// Card's equals is dropped.
		Set<Card> cards = new LinkedHashSet<>(Cards.size());
		for (CardDetails card : Cards)
			cards.add(card.toCard());
		return cards;
	}

	/**
	 * Jackson fills these package-private fields directly without setters, and skips any keys it
	 * does not map.
	 */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NON_PRIVATE)
	@JsonIgnoreProperties(ignoreUnknown = true)
	static class CardDetails {

		int CardStatus, CardType;
		String NameOnCard, CardNumber;
		/**
		 * Dates such as "03/15/2020" are read as midnight in the Asia/Manila zone.
		 */
		@JsonFormat(pattern = "MM/dd/yyyy", timezone = "Asia/Manila")
		Date MemberSince, CardExpiry;
		@JsonProperty("Spending")
		@JsonDeserialize(using = MoneyDeserializer.class)
		BigDecimal AmountSpent;
		@JsonProperty("Earned")
		@JsonDeserialize(using = MoneyDeserializer.class)
		BigDecimal TotalPointsEarned;
		@JsonProperty("Balance")
		@JsonDeserialize(using = MoneyDeserializer.class)
		BigDecimal CurrentPointsBalance;
		String FirstName;
		/**
		 * Birth dates come without separators, e.g. "03151990" for 15 March 1990.
		 */
		@JsonFormat(pattern = "MMddyyyy", timezone = "Asia/Manila")
		@JsonProperty("DOB")
		Date BirthDate;
		String Gender;

		private Card toCard() {
			Card.Builder builder = new Card.Builder()
					.status(CardStatus)
					.type(CardType)
					.nameOnCard(NameOnCard)
					.number(CardNumber)
					.memberSince(MemberSince)
					.expiry(CardExpiry)
					.amountSpent(AmountSpent)
					.totalPointsEarned(TotalPointsEarned)
					.currentPointsBalance(CurrentPointsBalance)
					.firstName(FirstName)
					.birthDate(BirthDate);
			// Only the first character is kept, e.g. "Female" becomes 'F'; a null or empty value
			// leaves gender unset on the builder.
			if (Gender != null && !Gender.isEmpty())
				builder = builder.gender(Gender.charAt(0));
			return builder.build();
		}
	}
}
