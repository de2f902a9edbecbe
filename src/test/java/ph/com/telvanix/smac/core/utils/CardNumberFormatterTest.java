package ph.com.telvanix.smac.core.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardNumberFormatterTest {

    @Test
    public void typedCardNumberIsGroupedByFourDigits() {
        EditText input = new EditText(RuntimeEnvironment.getApplication());
        input.addTextChangedListener(new CardNumberFormatter());
        input.setText("1234567890123456");
        assertEquals("1234-5678-9012-3456", input.getText().toString());
        // a separator typed at the wrong place is dropped
        input.setText("12-34");
        assertEquals("1234", input.getText().toString());
    }
}
