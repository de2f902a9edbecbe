/*
 * Job tests for resetting a forgotten password from the sign-in screen, against the server
 * fixture. openRecovery taps the forgot-password button and submits an e-mail; the happy path then
 * goes through the checkpoint, an e-mail code and PasswordResetActivity before returning to
 * sign-in. Each finished screen's result has to be handed back by hand with returnResult,
 * innermost first, for the next screen to open. The second test starts the reset screen directly
 * from an Intent to check its password rules without going through the checkpoint.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.security.EmailOtpActivity;
import ph.com.telvanix.smac.server.Store;

/** Forgot password from the sign-in screen: FGPW, the checkpoint, CPW, the e-mail, back to sign-in. */
public class AccountRecoveryJobTest extends AccountJobsTestBase {
    private static final String JUAN = "juan@example.com";

    private AccountRecoveryActivity openRecovery(String email) {
        // tapForgot starts from the sign-in screen and returns the recovery screen that the given
        // button opens.
        AccountRecoveryActivity recovery = tapForgot(ph.com.telvanix.sm.smac.R.id.forgot_password_button, AccountRecoveryActivity.class);
        ((TextView) view(recovery, R.id.input_email)).setText(email);
        view(recovery, R.id.btn_continue).performClick();
        return recovery;
    }

    @Test
    public void resetsAForgottenPassword() {
        AccountRecoveryActivity recovery = openRecovery(JUAN);
        AccountRecoveryCheckpointActivity checkpoint = awaitNext(recovery, AccountRecoveryCheckpointActivity.class);
        view(checkpoint, R.id.option_email).performClick();
        EmailOtpActivity otp = awaitNext(checkpoint, EmailOtpActivity.class);
        enterCode(otp, JUAN);
        waitFor("the code accepted", otp::isFinishing);
        // Results go back innermost first: the code screen to the checkpoint, then the checkpoint
        // to the recovery screen, which then opens the reset screen.
        returnResult(otp, checkpoint);
        returnResult(checkpoint, recovery);

        PasswordResetActivity reset = awaitNext(recovery, PasswordResetActivity.class);
        ((TextView) view(reset, R.id.input_new)).setText("NewSecret9");
        ((TextView) view(reset, R.id.input_new_2)).setText("NewSecret9");
        view(reset, R.id.btn_save).performClick();
        Dialog done = awaitDialog(reset);
        assertTrue(text(done), text(done).contains("Your password has been reset."));
        // The server now holds the new password, so the reset was applied before the dialog
        // showed.
        assertEquals("NewSecret9", server.member(JUAN).password);
        Store.Mail mail = awaitMail(JUAN, "Your SMAC password was reset");
        assertTrue(mail.body, mail.body.startsWith("Hi Juan,"));

        done.findViewById(android.R.id.closeButton).performClick();
        idle();
        // Closing the dialog leads back to sign-in, and backToSignIn returns the e-mail found
        // there, which should be the one just reset.
        assertEquals(JUAN, backToSignIn(reset));
    }

    @Test
    public void unknownEmailAndWeakNewPasswordsAreRefused() {
        AccountRecoveryActivity recovery = openRecovery("nobody@example.com");
        waitFor("the error", () -> shown(recovery.findViewById(R.id.error_email)) != null);
        assertEquals("This email address is not registered.", shown(recovery.findViewById(R.id.error_email)));
        // After an unregistered e-mail the Continue button stays disabled.
        assertFalse(recovery.findViewById(R.id.btn_continue).isEnabled());

        // The reset screen as the recovery screen opens it after the checkpoint.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordResetActivity.class)
                .putExtra("smac.extra.EMAIL", JUAN).putExtra(PasswordResetActivity.EXTRA_FIRST_NAME, "Juan");
        // The Intent carries the extras the recovery screen would pass after the checkpoint, so
        // the reset screen can be tested alone.
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, intent).setup().get();
        TextView first = view(reset, R.id.input_new), second = view(reset, R.id.input_new_2);
        first.setText("abc");
        second.setText("abd");
        view(reset, R.id.btn_save).performClick();
        // "abc" has 3 characters, under the minimum of 6, and "abd" differs from it, so both
        // inputs get errors on one tap.
        assertEquals("The password must have at least 6 characters.", errorOf(first));
        assertEquals("The passwords do not match.", errorOf(second));
        first.setText("Longer1");
        view(reset, R.id.btn_save).performClick();
        // "Longer1" has 7 characters, which clears the length error, but it still differs from
        // "abd".
        assertNull(errorOf(first));
        assertEquals("The passwords do not match.", errorOf(second));
        idle();
        // The password stays unchanged because neither attempt reached the server.
        assertEquals("Secret123", server.member(JUAN).password);
    }
}
