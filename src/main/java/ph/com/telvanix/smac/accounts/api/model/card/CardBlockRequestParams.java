/*
 * Builds the request body for reporting a card lost. The constructor wraps the login identifier
 * and card number as Parameter values, and the annotation places CardNumber before Email after the
 * four header entries.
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
public class CardBlockRequestParams extends BaseMciRequestParams {
    Parameter Email;
    Parameter CardNumber;

    public CardBlockRequestParams(String usernameOrEmail, String pkasCardNumber) {
        super("Requestlostcard", "LC");
        Email = new Parameter(usernameOrEmail);
        CardNumber = new Parameter(pkasCardNumber);
    }
}
