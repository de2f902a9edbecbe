/*
 * Builds the request body for unlinking a card from an account. The constructor wraps the login
 * identifier and card number as Parameter values, serialized after the four header entries with
 * CardNumber before Email.
 */
package ph.com.telvanix.smac.accounts.api.model.card;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "CardNumber",
        "Email",
})
public class CardRemoveRequestParams extends BaseMciRequestParams {
    Parameter Email;
    Parameter CardNumber;

    public CardRemoveRequestParams(String usernameOrEmail, String cardNumber) {
        super("unregistered_card", "UC");
        Email = new Parameter(usernameOrEmail);
        CardNumber = new Parameter(cardNumber);
    }
}
