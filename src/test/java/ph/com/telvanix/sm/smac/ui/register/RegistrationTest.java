/*
 * Drives the card registration wizard from the Welcome screen through the app's real screens
 * against the test server, then reads what the server stored. Each test starts at a card number
 * whose seed data picks the path: a name check, a mobile prompt, a mobile on file, an already
 * registered card, or the birthday and expiry check. The private helpers act on whichever fragment
 * SplashActivity shows at the moment, so a step must wait for its screen with waitScreen before
 * typing or tapping. Each path that completes ends at the promo preferences, whose save starts
 * MainActivity.
 */
package ph.com.telvanix.sm.smac.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.accounts.NewMemberProfileFragment;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.sm.smac.ui.customization.PreferencesFragment;
import ph.com.telvanix.sm.smac.ui.splash.WelcomeFragment;
import ph.com.telvanix.smac.server.Store;

/** The registration wizard for a card the server holds without an online account. */
public class RegistrationTest extends AppTestBase {

    @Test
    public void cardWithNameCheckRegistersUpdatesDetailsAndSignsIn() {
        // This card leads to the name check, and its code goes to 09191234567.
        SplashActivity s = startRegistration("8880111122223333");
        waitScreen(s, EnterCardNameFragment.class);
        type(s, R.id.card_name_input, "Jose P Rizal");
        tap(s, R.id.btn_continue);
        waitScreen(s, OtpFragment.class);
        // The code screen masks the number on file except its last two digits, 67 from
        // 09191234567.
        assertEquals("+63XXXXXXXX67", text(s, R.id.label3));
        enterCode(s, "09191234567");
        waitScreen(s, AddPasswordFragment.class);
        // The password screen shows the verified mobile without its leading 0.
        assertEquals("9191234567", text(s, R.id.textinput_mobile));
        createPassword(s, "jose.rizal@example.com", "Rizal1896");
        waitScreen(s, UpdateDetailsFragment.class);
        // The name typed at the card check comes forward to the details screen.
        assertEquals("Jose P Rizal", text(s, R.id.textinput_card_name));
        tap(s, R.id.imageButtonMale);
        tap(s, R.id.next_button);
        finishAtPreferences(s);

        // Everything below is read back from the server's store, not from the app.
        Store.Member jose = server.member("jose.rizal@example.com");
        assertEquals("Rizal1896", jose.password);
        assertEquals("9191234567", jose.mobile);
        assertEquals("1", jose.gender);
        // Saving the preferences list as shown reaches the server in the order 1, 2, 3, 4.
        assertEquals(List.of(1, 2, 3, 4), jose.preferences);
        // The e-mail and the consent may arrive after MainActivity starts, so both are awaited
        // rather than asserted at once.
        waitFor("the registration e-mail", () -> server.outbox().stream().anyMatch(m -> "jose.rizal@example.com".equalsIgnoreCase(m.to)));
        waitFor("the terms consent", () -> server.consents().stream().anyMatch(c -> "SMAC Android-Registration".equals(c.get("channel"))));
    }

    @Test
    public void cardAskingForAMobileGetsTheNewMemberProfile() {
        SplashActivity s = startRegistration("8880777788889999");
        waitScreen(s, EnterCardNameFragment.class);
        type(s, R.id.mobile_number_input, "9175550123");
        tap(s, R.id.btn_send_otp);
        waitScreen(s, OtpFragment.class);
        enterCode(s, "09175550123");
        waitScreen(s, CreatePasswordFragment.class);
        createPassword(s, "andres@example.com", "Katipunan1");
        waitScreen(s, NewMemberProfileFragment.class);
        type(s, R.id.first_name, "Andres");
        type(s, R.id.last_name, "Bonifacio");
        pickBirthday(s, 1988, 10, 30);
        // Each list must hold more than one entry so that position 1 exists. Idling after each
        // choice runs the selection's posted work before the next list is read.
        for (int spinner : new int[]{R.id.province_spinner, R.id.city_spinner, R.id.brgy_spinner, R.id.civil_status_spinner, R.id.occupation_spinner}) {
            Spinner choice = screen(s).requireView().findViewById(spinner);
            waitFor("choices in the list", () -> choice.getAdapter() != null && choice.getAdapter().getCount() > 1);
            choice.setSelection(1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(s, R.id.btn_submit);
        finishAtPreferences(s);

        Store.Member andres = server.member("andres@example.com");
        assertEquals("9175550123", andres.mobile);
        assertEquals("Katipunan1", andres.password);
        // Only checks that an address field was sent nonempty; its value depends on the list
        // entries chosen.
        assertFalse(andres.address3.isEmpty());
    }

    @Test
    public void mobileOnFileSkipsTheNameCheck() {
        SplashActivity s = startRegistration("8880444455556666");
        waitScreen(s, OtpFragment.class);
        // No name check is shown, and the latest SMS goes to the international form of the mobile
        // on file, +63 in place of the leading 0.
        assertEquals("+639201234567", server.sms().get(server.sms().size() - 1).to);
        enterCode(s, "09201234567");
        waitScreen(s, CreatePasswordFragment.class);

        // six letters, no number or special character: refused with the rule, and the wizard stays
        createPassword(s, "gabriela@example.com", "abcdef");
        // Lets the posted validation run before the error text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6 characters or longer with at least one number or special character (@.-_)",
                text(s, R.id.inputLayout_password));
        // The wizard stays on the password screen after the refusal.
        assertTrue(screen(s) instanceof CreatePasswordFragment);
    }

    @Test
    public void prefilledProfileSendsTheMembersAddress() {
        SplashActivity s = startRegistration("8880444455556666");
        waitScreen(s, OtpFragment.class);
        // the switch the card check sets for an "ar"/"ap" card, which no seed card reaches
        NewMemberProfileFragment.Companion.setDisplayMemberData(true);
        enterCode(s, "09201234567");
        waitScreen(s, CreatePasswordFragment.class);
        createPassword(s, "gabriela@example.com", "Silang1763");
        waitScreen(s, NewMemberProfileFragment.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is typed: the prefilled profile is submitted as it stands.
        tap(s, R.id.btn_submit);
        finishAtPreferences(s);

        Store.Member gabriela = server.member("gabriela@example.com");
        // These four values are the prefilled member data the server receives.
        assertEquals(List.of("Poblacion", "San Pedro", "Laguna", "Student"),
                List.of(gabriela.address2, gabriela.address3, gabriela.address4, gabriela.occupation));
    }

    @Test
    public void birthdayAndExpiryCheckIsTheOtherWayPastTheCode() {
        SplashActivity s = startRegistration("8880111122223333");
        waitScreen(s, EnterCardNameFragment.class);
        type(s, R.id.card_name_input, "Jose Rizal");
        tap(s, R.id.btn_continue);
        waitScreen(s, OtpFragment.class);
        // Leaves the code screen unanswered and takes the check of birthday and card expiry
        // instead.
        tap(s, R.id.try_otherway_button);
        waitScreen(s, Otp2Fragment.class);
        // Lets a second of the main looper's clock pass so the new screen's delayed posts run
        // before its fields are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // DatePickerDialog months start at 0, so 5 is June: 18 June 1990 is the wrong birthday
        // here.
        pickBirthday(s, 1990, 5, 18);
        ((Spinner) view(s).findViewById(R.id.month_choice)).setSelection(5);
        Spinner year = view(s).findViewById(R.id.year_choice);
        // The year list's position 10 is written as 2029 minus 2019.
        year.setSelection(2029 - 2019);
        shadowOf(Looper.getMainLooper()).idle();
        tap(s, R.id.btn_continue);
        // The message is read with no wait, so it is present as soon as the tap returns.
        assertEquals("The birthdate you entered does not match our records.", text(s, R.id.birthday_error));

        // Only the day changes, to 19 June 1990, and the expiry stays as chosen; this pair passes
        // the check.
        pickBirthday(s, 1990, 5, 19);
        tap(s, R.id.btn_continue);
        waitScreen(s, AddPasswordFragment.class);
    }

    @Test
    public void registeredCardWrongCodeAndTakenEmailAreRefused() {
        SplashActivity s = startRegistration("8880123456789012");
        // The registered card is refused on the card number screen itself, so no screen change is
        // awaited.
        waitFor("the error", () -> text(s, R.id.card_number_input_layout).length() > 0);
        assertEquals("This card is already registered. Please log in or enter another card number.", text(s, R.id.card_number_input_layout));

        type(s, R.id.card_number_input, "8880111122223333");
        tap(s, R.id.btn_continue);
        waitScreen(s, EnterCardNameFragment.class);
        type(s, R.id.card_name_input, "Jose P Rizal");
        tap(s, R.id.btn_continue);
        waitScreen(s, OtpFragment.class);
        String code = server.lastCode("09191234567");
        // Types a code sure to differ from the one issued: 111111 if the real code is 000000, else
        // 000000.
        type(s, R.id.digit_code_input, code.equals("000000") ? "111111" : "000000");
        tap(s, R.id.btn_continue);
        waitFor("the code error", () -> text(s, R.id.error_pin_code).length() > 0);
        assertEquals("Oops! You entered an invalid OTP. Please try again.", text(s, R.id.error_pin_code));

        // After the refusal, the right code from the same mobile is still accepted.
        enterCode(s, "09191234567");
        waitScreen(s, AddPasswordFragment.class);
        // The e-mail already belongs to a member, so creating the password is refused with a
        // dialog.
        createPassword(s, "juan@example.com", "Rizal1896");
        waitFor("the taken-email notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(taken).getMessage().toString().contains("already registered"));
        // The card's holder gets no e-mail, so the refused attempt leaves nothing on the server.
        assertNull(server.card("8880111122223333").holder.email);
    }

    /** From the app's start: Welcome, Register, then the card number and Continue. */
    private SplashActivity startRegistration(String card) {
        // Each test launches its own SplashActivity, and every helper below acts on it.
        SplashActivity s = launch();
        waitFor("the Welcome screen", () -> screen(s) instanceof WelcomeFragment);
        tap(s, R.id.register_button);
        waitScreen(s, EnterCardNumberFragment.class);
        type(s, R.id.card_number_input, card);
        tap(s, R.id.btn_continue);
        return s;
    }

    /** The screen's calendar button, then the date in the picker it opens, and OK. */
    private static void pickBirthday(SplashActivity s, int year, int month, int day) {
        tap(s, R.id.pick_date_time);
        // The picker is taken as the newest dialog, so the calendar button must open it
        // synchronously.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void enterCode(SplashActivity s, String mobile) {
        // Types the latest code the server issued for that mobile, then continues.
        type(s, R.id.digit_code_input, server.lastCode(mobile));
        tap(s, R.id.btn_continue);
    }

    private static void createPassword(SplashActivity s, String email, String password) {
        type(s, R.id.textinput_login_email, email);
        type(s, R.id.textinput_password, password);
        // The confirmation always repeats the password, so only the password rules can refuse it.
        type(s, R.id.textinput_confirm_password, password);
        tap(s, R.id.continue_button);
    }

    /** Saves the promo preferences the wizard ends with; the app then signs the new member in. */
    private void finishAtPreferences(SplashActivity s) {
        // Waits until the drag list has its adapter, so the save button acts on loaded
        // preferences.
        waitFor("the promo preferences", () -> screen(s) instanceof PreferencesFragment
                && ((com.woxthebox.draglistview.DragListView) view(s).findViewById(R.id.preferences_list)).getAdapter() != null);
        tap(s, R.id.save_preferences_button);
        // Completes only once SplashActivity has started MainActivity, i.e. the new member is
        // signed in.
        waitFor("MainActivity to start", () -> startedNext(s, MainActivity.class));
    }

    private static void waitScreen(SplashActivity s, Class<?> type) {
        // Polls until the current fragment is of the given class, named by its simple name in the
        // wait's message.
        waitFor(type.getSimpleName(), () -> type.isInstance(screen(s)));
    }

    private static View view(SplashActivity s) {
        // The current fragment's view. It throws if the view isn't created yet, so callers wait
        // for the screen first.
        return screen(s).requireView();
    }

    private static void type(SplashActivity s, int id, String text) {
        ((TextView) view(s).findViewById(id)).setText(text);
    }

    private static void tap(SplashActivity s, int id) {
        view(s).findViewById(id).performClick();
    }

    private static String text(SplashActivity s, int id) {
        return ((TextView) view(s).findViewById(id)).getText().toString();
    }
}
