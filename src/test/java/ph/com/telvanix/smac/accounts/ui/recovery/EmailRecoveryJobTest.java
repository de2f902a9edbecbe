/*
 * Job tests for finding a member's e-mail from a card number, against the server fixture.
 * openRecovery taps the forgot-e-mail button and submits a number; on success the checkpoint and a
 * mobile code follow, and the results are handed back by hand until the sign-in screen shows the
 * e-mail that was found. Refusals show under the card number input and start no further screen.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.security.MobileOtpActivity;

import static org.robolectric.Shadows.shadowOf;

/** Forgot e-mail from the sign-in screen: FGEMAIL by card number, the checkpoint, sign-in with the e-mail filled in. */
public class EmailRecoveryJobTest extends AccountJobsTestBase {

    private EmailRecoveryActivity openRecovery(String cardNumber) {
        EmailRecoveryActivity recovery = tapForgot(ph.com.telvanix.sm.smac.R.id.forgot_email_button, EmailRecoveryActivity.class);
        ((TextView) view(recovery, R.id.input_card_number)).setText(cardNumber);
        view(recovery, R.id.btn_continue).performClick();
        return recovery;
    }

    @Test
    public void findsTheEmailOfACard() {
        EmailRecoveryActivity recovery = openRecovery("8880987654321098");
        EmailRecoveryCheckpointActivity checkpoint = awaitNext(recovery, EmailRecoveryCheckpointActivity.class);
        view(checkpoint, R.id.option_mobile).performClick();
        MobileOtpActivity otp = awaitNext(checkpoint, MobileOtpActivity.class);
        // The code is looked up by the mobile number on file for that card's member.
        enterCode(otp, "9181112222");   // Maria's mobile on file
        waitFor("the code accepted", otp::isFinishing);
        returnResult(otp, checkpoint);
        returnResult(checkpoint, recovery);

        // backToSignIn returns the e-mail filled in on the sign-in screen.
        assertEquals("maria@example.com", backToSignIn(recovery));
    }

    @Test
    public void unknownCardsAndCardsWithoutAccountAreRefused() {
        EmailRecoveryActivity recovery = openRecovery("8880000000000001");
        waitFor("the error", () -> shown(recovery.findViewById(R.id.error_card_number)) != null);
        assertEquals("We could not find this card number.", shown(recovery.findViewById(R.id.error_card_number)));
        // After a refused number the Continue button stays disabled.
        assertFalse(recovery.findViewById(R.id.btn_continue).isEnabled());

        ((TextView) view(recovery, R.id.input_card_number)).setText("8880111122223333");   // Jose Rizal: no online account
        // Changing the number lets the form be sent again.
        view(recovery, R.id.btn_continue).performClick();
        // The wait is for the second message itself, since the first error is still showing and a
        // non-null check would pass at once.
        waitFor("the error", () -> "This card has no online account yet.".equals(shown(recovery.findViewById(R.id.error_card_number))));
        assertNull(shadowOf(recovery).peekNextStartedActivity());
    }
}
