/*
 * Builds the request body for the check run on a source and destination card pair. It wraps the
 * login identifier and both card numbers as Parameter values, placed after the four header
 * entries.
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
        "Email",
        "SourceCardNumber",
        "DestinationCardNumber",
})
public class PointsTransferVerRequestParams extends BaseMciRequestParams {
    Parameter Email;
    // These wire keys spell Cardnumber with a lowercase n, unlike the SrcCardNumber and
    // DestCardNumber keys of PointsTransferRequestParams, and the exact spelling here is what gets
    // serialized.
    @JsonProperty("SrcCardnumber")
    Parameter SourceCardNumber;
    @JsonProperty("DestCardnumber")
    Parameter DestinationCardNumber;

    public PointsTransferVerRequestParams(String usernameOrEmail,
                                          String sourceCardNumber,
                                          String destinationCardNumber) {
        super("PtsTransferChecker", "PTCHKR");
        Email = new Parameter(usernameOrEmail);
        SourceCardNumber = new Parameter(sourceCardNumber);
        DestinationCardNumber = new Parameter(destinationCardNumber);
    }
}
