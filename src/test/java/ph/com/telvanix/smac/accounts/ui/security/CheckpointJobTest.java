/*
 * Job tests for the identity checkpoint reached from the forgot-password screen: mobile code,
 * e-mail code and security question. checkpoint opens it for an e-mail; each test picks a method,
 * fails it once, then passes it, and assertPassed hands the method's result back and checks that
 * the checkpoint finishes with RESULT_OK. The mobile test also walks the resend countdown by
 * advancing time with waitSeconds.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.recovery.AccountRecoveryActivity;
import ph.com.telvanix.smac.accounts.ui.recovery.AccountRecoveryCheckpointActivity;

/** The identity checkpoint by mobile code (with the resend countdown), e-mail code and security question. */
public class CheckpointJobTest extends AccountJobsTestBase {
    private static final String JUAN = "juan@example.com", JUAN_MOBILE = "9171234567";

    /** The checkpoint the forgot-password screen opens for this e-mail. */
    private AccountRecoveryCheckpointActivity checkpoint(String email) {
        AccountRecoveryActivity recovery = tapForgot(ph.com.telvanix.sm.smac.R.id.forgot_password_button, AccountRecoveryActivity.class);
        ((TextView) view(recovery, R.id.input_email)).setText(email);
        view(recovery, R.id.btn_continue).performClick();
        // The checkpoint opens only after the server has accepted the e-mail.
        return awaitNext(recovery, AccountRecoveryCheckpointActivity.class);
    }

    private static String wrong(String code) {
        // Always gives a code different from the real one: "000000" becomes "111111", anything
        // else becomes "000000".
        return code.equals("000000") ? "111111" : "000000";
    }

    /**
     * The method screen must finish with RESULT_OK first; handing its result back must then finish
     * the checkpoint at once with RESULT_OK too.
     */
    private static void assertPassed(Activity method, Activity checkpoint) {
        waitFor("the method passed", method::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(method).getResultCode());
        returnResult(method, checkpoint);
        assertTrue(checkpoint.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(checkpoint).getResultCode());
    }

    @Test
    public void mobileCodeWithAWrongCodeAndTheResendCountdown() {
        AccountRecoveryCheckpointActivity checkpoint = checkpoint(JUAN);
        view(checkpoint, R.id.option_mobile).performClick();
        MobileOtpActivity otp = awaitNext(checkpoint, MobileOtpActivity.class);
        // The SMS is sent after the code screen opens, so the code is read only once the server
        // has one for this mobile.
        waitFor("the SMS", () -> server.lastCode(JUAN_MOBILE) != null);
        String first = server.lastCode(JUAN_MOBILE);

        TextView resend = view(otp, R.id.btn_resend_code);
        assertFalse(resend.isEnabled());
        // The resend button starts disabled with a 30-second countdown.
        assertEquals("Resend code in 30 s", resend.getText().toString());
        typeCode(otp, wrong(first));
        waitFor("the wrong-code error", () -> shown(otp.findViewById(R.id.error_pin_code)) != null);
        assertEquals("Invalid or expired one-time PIN.", shown(otp.findViewById(R.id.error_pin_code)));

        waitSeconds(20);
        assertFalse(resend.isEnabled());
        // After 20 of the 30 seconds, about 10 remain; 9 to 11 are accepted to allow for timer
        // rounding.
        assertTrue(resend.getText().toString(), resend.getText().toString().matches("Resend code in (9|10|11) s"));
        waitSeconds(11);
        // At 31 seconds in total the countdown has run out and the button is enabled with its
        // plain label.
        assertTrue(resend.isEnabled());
        assertEquals("Resend code", resend.getText().toString());
        resend.performClick();
        // A resend counts as a second SMS on the server.
        waitFor("a second SMS", () -> server.sms().size() == 2);
        // enterCode is given the mobile, which the server fixture uses to look up the latest code.
        enterCode(otp, JUAN_MOBILE);
        assertPassed(otp, checkpoint);
    }

    @Test
    public void emailCodeWithAWrongCode() {
        AccountRecoveryCheckpointActivity checkpoint = checkpoint(JUAN);
        view(checkpoint, R.id.option_email).performClick();
        EmailOtpActivity otp = awaitNext(checkpoint, EmailOtpActivity.class);
        waitFor("the e-mailed code", () -> server.lastCode(JUAN) != null);
        typeCode(otp, wrong(server.lastCode(JUAN)));
        waitFor("the wrong-code error", () -> shown(otp.findViewById(R.id.error_pin_code)) != null);
        assertEquals("The one-time PIN you entered is incorrect.", shown(otp.findViewById(R.id.error_pin_code)));
        enterCode(otp, JUAN);
        assertPassed(otp, checkpoint);
    }

    @Test
    public void securityQuestionWithAWrongAnswer() {
        // The answers on file for this member, keyed by question text, so whichever question is
        // asked can be answered.
        Map<String, String> answers = Map.of("In what city were you born?", "Cebu",
                "What is your mother's maiden name?", "Reyes", "What was the name of your first school?", "St. Paul");
        AccountRecoveryCheckpointActivity checkpoint = checkpoint("maria@example.com");
        view(checkpoint, R.id.option_question).performClick();
        SecQuestionActivity question = awaitNext(checkpoint, SecQuestionActivity.class);
        TextView asked = view(question, R.id.question);
        // The first question is any one of the three, so the test waits until a known one appears.
        waitFor("a question", () -> answers.containsKey(asked.getText().toString()));
        String firstQuestion = asked.getText().toString();
        view(question, R.id.btn_new_question).performClick();
        // A new question must be one of the three and differ from the one shown before.
        waitFor("another question", () -> answers.containsKey(asked.getText().toString())
                && !firstQuestion.equals(asked.getText().toString()));

        TextView answer = view(question, R.id.input_answer);
        answer.setText("Nobody knows");
        view(question, R.id.btn_verify).performClick();
        waitFor("the wrong-answer error", () -> shown(question.findViewById(R.id.error_answer)) != null);
        assertEquals("Your answer is incorrect.", shown(question.findViewById(R.id.error_answer)));
        // A wrong answer keeps the question screen open.
        assertFalse(question.isFinishing());

        // The answer is looked up for the question shown now, since that is not known in advance.
        answer.setText(answers.get(asked.getText().toString()));
        view(question, R.id.btn_verify).performClick();
        assertPassed(question, checkpoint);
    }
}
