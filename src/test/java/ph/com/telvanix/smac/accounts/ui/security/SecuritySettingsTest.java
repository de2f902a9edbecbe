/*
 * Tests for the security settings screens: change e-mail, mobile and password, the verification
 * preference and security-question setup. Full-flow tests start from openSettings and tapSetting,
 * pass codes or the checkpoint, and then wait for the server fixture, the mail, the confirmation
 * dialog and the signed-in account in AppController to agree. The rule tests sign in and build one
 * screen directly with Robolectric, to check errors shown before anything is sent. Small helpers
 * at the end read and type text, read TextInputLayout errors and pick spinner items by their text.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.ui.SettingsTestBase;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.ui.BaseActivity;

/** Change e-mail, mobile and password, verification preference and security questions. */
public class SecuritySettingsTest extends SettingsTestBase {
    /**
     * Two members from the server fixture, one with security questions on file and one without.
     */
    private static final String JUAN = "juan@example.com", PEDRO = "pedro@example.com";

    @Test
    public void c7ChangeEmail() {
        openSettings(JUAN, "Secret123");
        EmailChangeActivity change = tapSetting("change_email", EmailChangeActivity.class);
        // The current e-mail input is filled in with the signed-in member's address.
        assertEquals(JUAN, text(change, R.id.input_current));
        type(change, R.id.input_new, "juan.new@example.com");
        change.findViewById(R.id.btn_save).performClick();
        EmailOtpActivity otp = awaitNext(change, EmailOtpActivity.class);
        // The code is sent to the new address, so it is looked up under that address.
        enterCode(otp, "juan.new@example.com");
        waitFor("the code accepted", otp::isFinishing);
        returnResult(otp, change);
        // The server keys members by e-mail, so the member moves to the new key and is marked
        // verified there.
        waitFor("the new address active", () -> server.member("juan.new@example.com") != null
                && server.member("juan.new@example.com").emailVerified);
        // The old key no longer finds a member, so the address was moved rather than copied.
        assertNull(server.member(JUAN));
        // Both the old and the new address get a notice.
        awaitMail(JUAN, "Your SMAC email was changed");
        awaitMail("juan.new@example.com", "Your new SMAC email address");
        waitFor("the confirmation", () -> dialogText().contains(change.getString(R.string.accounts_msg_email_changed)));
        // The signed-in account in AppController takes on the new address too.
        assertEquals("juan.new@example.com", AppController.getAccountManager().getLoggedInAccount().getEmail());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
        waitFor("the screen closed", change::isFinishing);
        // Closing the confirmation finishes the screen with RESULT_OK for the settings screen.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void changeEmailRejectsTheSameAndATakenAddress() {
        signIn(JUAN, "Secret123");
        // The screen is built directly after sign-in, skipping the settings screen, to test its
        // rules alone.
        EmailChangeActivity change = Robolectric.buildActivity(EmailChangeActivity.class).setup().get();
        type(change, R.id.input_new, JUAN);
        change.findViewById(R.id.btn_save).performClick();
        // The expected text is built with the same getErrorText helper, from the error code and
        // string resource, so the test does not hard-code how they are combined; no wait is
        // needed, so the same-address check runs on the device.
        assertEquals(BaseActivity.getErrorText("ERROR-400-09", change.getString(R.string.accounts_error_email_same)).toString(),
                text(change, R.id.new_email_address_error));
        type(change, R.id.input_new, "maria@example.com");
        change.findViewById(R.id.btn_save).performClick();
        CharSequence taken = BaseActivity.getErrorText("SMACAPI-2058", change.getString(R.string.accounts_error_email_registered));
        // The taken-address check needs a server answer, so this one is waited for.
        waitFor("the taken-address error", () -> taken.toString().equals(text(change, R.id.new_email_address_error)));
        // No code screen is started and the original member still exists on the server.
        assertNull(shadowOf(change).getNextStartedActivity());
        assertNotNull(server.member(JUAN));
    }

    @Test
    public void c8ChangeMobile() {
        openSettings(JUAN, "Secret123");
        MobileChangeActivity change = tapSetting("change_phone_number", MobileChangeActivity.class);
        // The current mobile is shown with the +63 prefix, while the new one is typed as ten
        // digits without it.
        assertEquals("+639171234567", text(change, R.id.input_current));
        type(change, R.id.input_new, "9175556666");
        change.findViewById(R.id.btn_save).performClick();
        MobileOtpActivity otp = next(change, MobileOtpActivity.class);
        // The code for the new mobile is looked up under its 0-prefixed form.
        enterCode(otp, "09175556666");
        waitFor("the code accepted", otp::isFinishing);
        returnResult(otp, change);
        // The server stores the mobile as ten digits without a prefix.
        waitFor("the new mobile on file", () -> "9175556666".equals(server.member(JUAN).mobile));
        waitFor("the confirmation", () -> dialogText().contains(change.getString(R.string.accounts_msg_mobile_changed)));
    }

    @Test
    public void changeMobileRejectsTheSameNumberAndAWrongCode() {
        signIn(JUAN, "Secret123");
        MobileChangeActivity change = Robolectric.buildActivity(MobileChangeActivity.class).setup().get();
        type(change, R.id.input_new, "9171234567");
        change.findViewById(R.id.btn_save).performClick();
        // The same-number error is set at once, without a server round trip, and no code screen
        // starts.
        assertEquals(BaseActivity.getErrorText("ERROR-400-10", change.getString(R.string.accounts_error_mobile_same)).toString(),
                text(change, R.id.new_mobile_error));
        assertNull(shadowOf(change).getNextStartedActivity());
        type(change, R.id.input_new, "9175556666");
        change.findViewById(R.id.btn_save).performClick();
        MobileOtpActivity otp = next(change, MobileOtpActivity.class);
        // The PIN input is enabled once a code has been sent, so the code is read only after that.
        waitFor("a code", () -> otp.findViewById(R.id.input_pin_code).isEnabled());
        String code = server.lastCode("09175556666");
        // The first digit is raised by one, wrapping 9 to 0, so "482913" becomes "582913" and the
        // typed code always differs from the real one.
        type(otp, R.id.input_pin_code, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        otp.findViewById(R.id.btn_verify).performClick();
        waitFor("the wrong-code error", () -> !text(otp, R.id.error_pin_code).isEmpty());
        assertTrue(!otp.isFinishing());
        // A wrong code leaves the screen open and the old mobile on the server.
        assertEquals("9171234567", server.member(JUAN).mobile);
    }

    @Test
    public void c9ChangePassword() {
        openSettings(JUAN, "Secret123");
        PasswordChangeActivity change = tapSetting("change_password", PasswordChangeActivity.class);
        type(change, R.id.input_current, "Secret123");
        type(change, R.id.input_new, "NewSecret9");
        type(change, R.id.input_new_2, "NewSecret9");
        change.findViewById(R.id.btn_save).performClick();
        // Changing the password goes through the checkpoint, passed here with the member's
        // 0-prefixed mobile.
        passCheckpoint(change, "09171234567");
        waitFor("the new password on the server", () -> "NewSecret9".equals(server.member(JUAN).password));
        awaitMail(JUAN, "Your SMAC password was changed");
        waitFor("the confirmation", () -> dialogText().contains(change.getString(R.string.accounts_msg_password_changed)));
    }

    @Test
    public void changePasswordIsCheckedOnTheDeviceFirst() {
        signIn(JUAN, "Secret123");
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        type(change, R.id.input_current, "Wrong123");
        type(change, R.id.input_new, "abc");
        type(change, R.id.input_new_2, "abd");
        change.findViewById(R.id.btn_save).performClick();
        // A wrong current password, a too-short new one and a mismatch are all flagged on one tap,
        // each on its own TextInputLayout.
        assertEquals(change.getString(R.string.error_password_incorrect), error(change, R.id.inputLayout_current));
        assertEquals(change.getString(R.string.error_password_invalid), error(change, R.id.inputLayout_new));
        assertEquals(change.getString(R.string.error_password_mismatch), error(change, R.id.inputLayout_new_2));
        type(change, R.id.input_current, "Secret123");
        type(change, R.id.input_new, "Secret123");
        type(change, R.id.input_new_2, "Secret123");
        change.findViewById(R.id.btn_save).performClick();
        // A new password equal to the current one is refused.
        assertEquals(change.getString(R.string.accounts_error_password_same), error(change, R.id.inputLayout_new));
        assertNull(shadowOf(change).getNextStartedActivity());
        // Nothing is sent: no screen starts and the server password is unchanged.
        assertEquals("Secret123", server.member(JUAN).password);
    }

    @Test
    public void c10VerificationPreferenceWithQuestionSetup() {
        openSettings(PEDRO, "Blocked1");
        SecPrefChangeActivity pref = tapSetting("verification_preference", SecPrefChangeActivity.class);
        RadioGroup options = pref.findViewById(R.id.options);
        // The radio buttons carry the preference as a tag; this member starts on "2".
        assertEquals("2", pref.findViewById(options.getCheckedRadioButtonId()).getTag());
        options.findViewWithTag("1").performClick();
        waitFor("the setup prompt", () -> ShadowDialog.getLatestDialog() != null);
        // A member without security questions gets a setup prompt, and Continue opens the question
        // setup screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
        SecQuestionChangeActivity questions = awaitNext(pref, SecQuestionChangeActivity.class);
        // The spinners are filled after the screen opens; more than one item is taken as the list
        // having loaded.
        waitFor("the question list", () -> ((Spinner) questions.findViewById(R.id.selector_question_1)).getCount() > 1);
        pick(questions, R.id.selector_question_1, "What is the name of your first pet?", R.id.input_answer_1, "Bantay");
        pick(questions, R.id.selector_question_2, "In what city were you born?", R.id.input_answer_2, "Quezon City");
        pick(questions, R.id.selector_question_3, "What is your favourite colour?", R.id.input_answer_3, "Green");
        questions.findViewById(R.id.btn_save).performClick();
        passCheckpoint(questions, "09172223333");
        // The assertions expect the pet question stored under key "1" and the colour question
        // under "5".
        waitFor("the answers on the server", () -> server.member(PEDRO).securityAnswers.size() == 3);
        assertEquals("Bantay", server.member(PEDRO).securityAnswers.get("1"));
        assertEquals("Green", server.member(PEDRO).securityAnswers.get("5"));
        awaitMail(PEDRO, "Your security questions were updated");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
        // The new preference is saved only after the setup screen's result is handed back, so the
        // server still holds the old one until then.
        returnResult(questions, pref);
        waitFor("the preference on the server", () -> server.member(PEDRO).secPreference == 1);
        waitFor("the confirmation", () -> dialogText().contains(pref.getString(R.string.accounts_msg_secpref_changed)));
    }

    @Test
    public void questionSetupRules() {
        signIn(PEDRO, "Blocked1");
        SecPrefChangeActivity pref = Robolectric.buildActivity(SecPrefChangeActivity.class).setup().get();
        RadioGroup options = pref.findViewById(R.id.options);
        options.findViewWithTag("1").performClick();
        waitFor("the setup prompt", () -> ShadowDialog.getLatestDialog() != null);
        // Closing the prompt instead of continuing leaves the selection on "2".
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();
        waitFor("idle", () -> true);
        assertEquals("2", pref.findViewById(options.getCheckedRadioButtonId()).getTag());

        // The setup screen is also built directly, to test its rules without the prompt.
        SecQuestionChangeActivity questions = Robolectric.buildActivity(SecQuestionChangeActivity.class).setup().get();
        waitFor("the question list", () -> ((Spinner) questions.findViewById(R.id.selector_question_1)).getCount() > 1);
        pick(questions, R.id.selector_question_1, "What is the name of your first pet?", R.id.input_answer_1, "Bantay");
        questions.findViewById(R.id.btn_save).performClick();
        // Saving with only one of the three questions answered is refused with an error dialog.
        waitFor("the error", () -> dialogText().contains(questions.getString(R.string.accounts_error_sq_answer)));
        assertNull(shadowOf(questions).getNextStartedActivity());
        assertTrue(server.member(PEDRO).securityAnswers.isEmpty());
        // Nothing was stored: no answers and the preference still at 2.
        assertEquals(2, server.member(PEDRO).secPreference);
    }

    @Test
    public void memberWithQuestionsSwitchesStraightToThem() {
        signIn(JUAN, "Secret123");
        SecPrefChangeActivity pref = Robolectric.buildActivity(SecPrefChangeActivity.class).setup().get();
        ((RadioGroup) pref.findViewById(R.id.options)).findViewWithTag("1").performClick();
        waitFor("the preference on the server", () -> server.member(JUAN).secPreference == 1);
        waitFor("the confirmation", () -> dialogText().contains(pref.getString(R.string.accounts_msg_secpref_changed)));
        assertEquals(1, AppController.getAccountManager().getLoggedInAccount().getSecurityPreference());
        ((RadioGroup) pref.findViewById(R.id.options)).findViewWithTag("2").performClick();   // and back, on the same visit
        waitFor("the preference back on the server", () -> server.member(JUAN).secPreference == 2);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * TextInputLayout.getError may return null, which is passed through so assertNull can check
     * for no error.
     */
    private static String error(Activity a, int layoutId) {
        CharSequence error = ((TextInputLayout) a.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** Picks the question in the spinner by its text and types the answer. */
    private static void pick(Activity a, int spinnerId, String question, int answerId, String answer) {
        Spinner spinner = a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (question.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        waitFor("the pick", () -> question.equals(String.valueOf(spinner.getSelectedItem())));
        type(a, answerId, answer);
    }
}
