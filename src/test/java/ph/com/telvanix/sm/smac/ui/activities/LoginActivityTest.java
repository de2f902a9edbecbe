/*
 * Starts the accounts module's login activity directly and signs in with a correct and then a
 * wrong password. Each test checks the logged-in account, the server's failed-login counter, and
 * which activity, if any, comes next. The settings checks reuse the static helpers settingsIn,
 * assertStarts and tapPref from SettingsActivityTest.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.smac.accounts.ui.security.PasswordChangeActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.data.SmacAccount;

/**
 * The accounts module's LoginActivity (LOG, then ACC, then SettingsActivity). Nothing in the app starts it,
 * so the test starts it directly.
 */
public class LoginActivityTest extends ShellJobTestBase {

    @Test
    public void loginOpensMemberSettings() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("Prestige1");
        login.findViewById(R.id.btn_action).performClick();

        // peekNextStartedActivity leaves the intent in place for next() below to take.
        // getNextStartedActivity would remove it.
        waitFor("SettingsActivity", () -> shadowOf(login).peekNextStartedActivity() != null);
        SmacAccount account = AppController.getAccountManager().getLoggedInAccount();
        assertEquals("maria@example.com", account.getEmail());
        // The account loaded from the server must carry the expected primary card number.
        assertEquals("8880987654321098", account.getPrimaryCard().getNumber());
        // A successful login leaves the server's failed-login counter at zero.
        assertEquals(0, server.member("maria@example.com").failedLogins);

        SettingsActivity settings = next(login, SettingsActivity.class);
        SettingsActivity.SettingsFragment list = SettingsActivityTest.settingsIn(settings);
        // For a signed-in member, the change-email entry is enabled.
        assertTrue(list.findPreference("change_email").isEnabled());
        SettingsActivityTest.assertStarts(settings, list, "change_password", PasswordChangeActivity.class);
        // profile and promo screens need MainActivity's back stack: here the entry does nothing
        SettingsActivityTest.tapPref(list, "update_profile");
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.input_email)).setText("maria@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("Wrong1");
        login.findViewById(R.id.btn_action).performClick();

        // The error arrives as a dialog message. The counter rising to 1 shows that the wrong
        // password reached the server.
        waitFor("the error", () -> dialogMessage(login.getSupportFragmentManager()) != null);
        assertEquals(1, server.member("maria@example.com").failedLogins);
        assertEquals("The email address or password you entered is incorrect.", dialogMessage(login.getSupportFragmentManager()));
        // After a failed login there is no logged-in account and no activity is started.
        assertNull(AppController.getAccountManager().getLoggedInAccount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
