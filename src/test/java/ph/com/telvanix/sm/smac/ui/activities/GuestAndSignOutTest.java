/*
 * Follows a guest from the Welcome screen and a member through two sign-out routes. Each test
 * checks which activity an action starts and what session data remains afterwards. The app's
 * started activities do not run by themselves here: follow takes the next started intent, checks
 * that it targets SplashActivity, and builds that activity from it, so the test can wait for the
 * sign-in, registration or Welcome screen it shows. dialog finds a fragment of a given type in a
 * host's fragment manager, and assertSignedOut checks the stored keys and the account manager.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.ui.LogoutDialog;
import ph.com.telvanix.sm.smac.ui.register.EnterCardNumberFragment;
import ph.com.telvanix.sm.smac.ui.signin.GuestModeDialog;
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment;
import ph.com.telvanix.sm.smac.ui.splash.WelcomeFragment;
import ph.com.telvanix.smac.core.AppController;

/** Guest mode and signing out. */
public class GuestAndSignOutTest extends AppTestBase {

    @Test
    public void guestGetsLoginAndRegisterInTheDrawerAndTheAccountTabAsksToLogIn() {
        SplashActivity splash = launch();
        waitFor("the Welcome screen", () -> screen(splash) instanceof WelcomeFragment);
        // Continuing as a guest starts MainActivity, which next() picks up from the splash
        // activity's started intents.
        screen(splash).requireView().findViewById(R.id.continue_as_guest_button).performClick();
        MainActivity main = next(splash, MainActivity.class);

        NavigationView nav = main.findViewById(R.id.nav_view);
        // A guest's drawer has two headers; the second, at index 1, holds the log-in and register
        // buttons.
        assertEquals(2, nav.getHeaderCount());
        View guestHeader = nav.getHeaderView(1);
        assertTrue(texts(guestHeader).containsAll(java.util.List.of("Log in", "Register")));
        // The log-in button starts a SplashActivity that must show the sign-in form.
        guestHeader.findViewById(R.id.login_button).performClick();
        SplashActivity login = follow(main);
        waitFor("the sign-in form", () -> screen(login) instanceof SignInFragment);

        // For a guest, the account tab shows GuestModeDialog instead of the account screen.
        main.findViewById(R.id.tab_account).performClick();
        waitFor("the guest dialog", () -> dialog(main, GuestModeDialog.class) != null);
        View prompt = dialog(main, GuestModeDialog.class).requireView();
        assertTrue(texts(prompt).contains("You must be logged in to\nview this section."));
        // The dialog's sign-up button leads to a SplashActivity on the card number screen.
        prompt.findViewById(R.id.btn_signup).performClick();
        SplashActivity register = follow(main);
        waitFor("the card number screen", () -> screen(register) instanceof EnterCardNumberFragment);
        // A guest session must register no device subscription on the server.
        assertTrue(server.subscriptions().isEmpty());
    }

    @Test
    public void signOutFromTheDrawerClearsTheSessionAndReturnsToWelcome() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        // The drawer is opened first; the sign-out item then asks for confirmation in an
        // AlertDialog, whose confirm_logout view is clicked.
        main.findViewById(R.id.nav_button).performClick();
        drawer(main, R.id.nav_sign_out);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.confirm_logout).performClick();

        SplashActivity start = follow(main);
        waitFor("the Welcome screen", () -> screen(start) instanceof WelcomeFragment);
        assertSignedOut();
    }

    @Test
    public void signOutFromSettingsGoesThroughTheLogoutDialog() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        main.findViewById(R.id.tab_settings).performClick();
        waitFor("the settings", () -> screen(main) instanceof PreferenceFragmentCompat);
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) screen(main);
        // This route goes through LogoutDialog, a child fragment of the settings fragment, so
        // dialog() is given the settings fragment as host.
        settings.findPreference("logout").performClick();
        waitFor("the logout dialog", () -> dialog(settings, LogoutDialog.class) != null);
        dialog(settings, LogoutDialog.class).requireView().findViewById(com.mci.mysmac.sm.R.id.btn_continue).performClick();

        SplashActivity start = follow(main);
        waitFor("the Welcome screen", () -> screen(start) instanceof WelcomeFragment);
        assertSignedOut();
    }

    /**
     * Signed out means both stored keys are absent, not merely emptied, and the account manager
     * holds no logged-in account.
     */
    private void assertSignedOut() {
        assertFalse(Prefs.INSTANCE.getPrefs().contains("users_logged_in"));
        assertFalse(Prefs.INSTANCE.getPrefs().contains("loaded_login_json_string"));
        assertNull(AppController.getAccountManager().getLoggedInAccount());
    }

    /** The SplashActivity the app started from this activity, created. */
    private static SplashActivity follow(android.app.Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the built activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * A Fragment host is searched through its child fragment manager; any other host is cast to
     * MainActivity. Returns the first fragment of the requested type, or null while none is
     * attached, which the waits above rely on.
     */
    private static <D extends Fragment> D dialog(Object host, Class<D> type) {
        for (Fragment f : (host instanceof Fragment ? ((Fragment) host).getChildFragmentManager()
                : ((MainActivity) host).getSupportFragmentManager()).getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }
}
