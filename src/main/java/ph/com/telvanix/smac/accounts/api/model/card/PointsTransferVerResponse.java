/*
 * Holds a parsed reply describing a source card and a destination card, each with number, printed
 * name, current balance and status, exposed through getters only. The package-private no-argument
 * constructor and the JsonProperty keys, whose casing differs from the request's, let Jackson
 * build and fill it.
 */
package ph.com.telvanix.smac.accounts.api.model.card;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;

public class PointsTransferVerResponse extends BaseMciResponse {
    @JsonProperty("Srccardnumber")
    String SourceCardNumber;
    @JsonProperty("SrcName")
    String SourceNameOnCard;
    @JsonProperty("SrcCurrentBalance")
    BigDecimal SourceCardBalance;
    /**
     * A status key missing from the reply leaves this int at 0, while a missing balance leaves its
     * BigDecimal null, so a status of 0 cannot be told apart from an absent one.
     */
    @JsonProperty("SrcCardStatus")
    int SourceCardStatus;

    @JsonProperty("Destcardnumber")
    String DestinationCardNumber;
    @JsonProperty("DestName")
    String DestinationNameOnCard;
    @JsonProperty("DestCurrentBalance")
    BigDecimal DestinationCardBalance;
    @JsonProperty("DestCardStatus")
    int DestinationCardStatus;

    PointsTransferVerResponse() {}

    public String getSourceCardNumber() {
        return SourceCardNumber;
    }

    public String getSourceNameOnCard() {
        return SourceNameOnCard;
    }

    public int getSourceCardStatus() {
        return SourceCardStatus;
    }

    public BigDecimal getSourceCardBalance() {
        return SourceCardBalance;
    }

    public String getDestinationCardNumber() {
        return DestinationCardNumber;
    }

    public String getDestinationNameOnCard() {
        return DestinationNameOnCard;
    }

    public int getDestinationCardStatus() {
        return DestinationCardStatus;
    }

    public BigDecimal getDestinationCardBalance() {
        return DestinationCardBalance;
    }
}
