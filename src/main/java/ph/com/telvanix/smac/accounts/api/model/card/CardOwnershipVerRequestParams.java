/*
 * Builds the request body for checking that a caller owns a card. It wraps the login identifier,
 * card number, printed name and birth date as Parameter values, and the name and date are sent
 * under the CardName and DOB keys.
 */
package ph.com.telvanix.smac.accounts.api.model.card;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateFormatUtils;

import ph.com.telvanix.smac.core.api.model.BaseMciRequestParams;
import ph.com.telvanix.smac.core.api.model.Parameter;

@JsonPropertyOrder({
        "RequestFormat",
        "FunctionCode",
        "ReferenceNo",
        "SourceSystem",
        "CardNumber",
        "NameOnCard",
        "Email",
        "BirthDate",
})
public class CardOwnershipVerRequestParams extends BaseMciRequestParams {
    Parameter Email;
    Parameter CardNumber;
    @JsonProperty("CardName")
    Parameter NameOnCard;
    @JsonProperty("DOB")
    Parameter BirthDate;
    public CardOwnershipVerRequestParams(String usernameOrEmail, String cardNumber, String nameOnCard, Date birthDate) {
        super("ACValidation", "ACVAL");
        Email = new Parameter(usernameOrEmail);
        CardNumber = new Parameter(cardNumber);
        NameOnCard = new Parameter(nameOnCard);
        BirthDate = new Parameter(encodeBirtDate(birthDate));
    }

    // Formats the date as month-day-year with dashes, in Manila time and the US locale. Manila is
    // ahead of UTC, so a Date whose UTC instant falls late in the evening yields the next day's
    // calendar date.
    private static String encodeBirtDate(Date date) {
        return DateFormatUtils.format(date, "MM-dd-yyyy", TimeZone.getTimeZone("Asia/Manila"), Locale.US);
    }
}
