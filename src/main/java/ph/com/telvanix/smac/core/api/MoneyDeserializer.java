package ph.com.telvanix.smac.core.api;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MoneyDeserializer extends JsonDeserializer<BigDecimal> {

    @Override
    public BigDecimal deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
        String floatString = p.getText();
        try {
            // Uses a US-locale format, so separators do not depend on the device locale;
            // "1,234.50" gives 1234.50. Parsing stops at the first unparsable character,
            // so "12abc" gives 12.
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            // BigDecimal output avoids rounding through double.
            format.setParseBigDecimal(true);
            return (BigDecimal) format.parse(floatString);
        } catch (RuntimeException | ParseException e) {
            throw new JsonParseException(p, floatString, e);
        }
    }

}
