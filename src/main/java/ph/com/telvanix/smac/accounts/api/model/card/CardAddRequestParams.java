/*
 * Builds the request body for adding a card to an account. The constructor wraps the caller's
 * login identifier, card number and printed name as Parameter values, and the annotations fix
 * their wire names and their order after the four header entries.
 */
package ph.com.telvanix.smac.accounts.api.model.card;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "CardNumber",
        "NameOnCard",
        "Email"
})
public class CardAddRequestParams extends BaseMciRequestParams {
    Parameter Email;
    Parameter CardNumber;
    @JsonProperty("CardName")
    Parameter NameOnCard;

    public CardAddRequestParams(String usernameOrEmail, String cardNumber, String nameOnCard) {
        super("addregistered_card", "AC");
        Email = new Parameter(usernameOrEmail);
        CardNumber = new Parameter(cardNumber);
        NameOnCard = new Parameter(nameOnCard);
    }
}
