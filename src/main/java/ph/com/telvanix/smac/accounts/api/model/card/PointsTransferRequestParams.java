/*
 * Builds the request body for moving points between two cards. The constructor wraps the login
 * identifier, both card numbers, the amount and a fixed PIN value as Parameter values, sent under
 * the SrcCardNumber, DestCardNumber, AmountToTransfer and EncryptedPin keys.
 */
package ph.com.telvanix.smac.accounts.api.model.card;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.math.BigDecimal;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "Email",
        "SourceCardNumber",
        "DestinationCardNumber",
        "Amount",
        "Pin",
})
public class PointsTransferRequestParams extends BaseMciRequestParams {
    Parameter Email;
    @JsonProperty("SrcCardNumber")
    Parameter SourceCardNumber;
    @JsonProperty("DestCardNumber")
    Parameter DestinationCardNumber;
    @JsonProperty("AmountToTransfer")
    Parameter Amount;
    @JsonProperty("EncryptedPin")
    Parameter Pin;

    public PointsTransferRequestParams(String usernameOrEmail,
                                       String sourceCardNumber,
                                       String destinationCardNumber,
                                       BigDecimal amount) {
        super("PointsTransfer", "PT");
        Email = new Parameter(usernameOrEmail);
        SourceCardNumber = new Parameter(sourceCardNumber);
        DestinationCardNumber = new Parameter(destinationCardNumber);
        // toPlainString keeps exponent notation out of the amount, so a BigDecimal of 1E+3 is sent
        // as 1000. A null amount throws NullPointerException here in the constructor.
        Amount = new Parameter(amount.toPlainString(), false, true);
        Pin = new Parameter("0100");
    }
}
