/*
 * Robolectric tests of the app's start, driven through SplashActivity: loading content and
 * checking the version, reusing a stored sign-in, and the Welcome screen with its three buttons.
 * Each test starts the splash screen with the inherited launch(), sometimes after changing what
 * the test server serves. It then polls with waitFor until the expected fragment, view or started
 * activity appears. The checks read the shared singletons GlobalData, TagMap and Prefs that the
 * start fills, and the shadow activity's queue of started intents.
 */
package ph.com.telvanix.sm.smac.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.data.TagMap;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.sm.smac.ui.register.EnterCardNumberFragment;
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment;

/** The start (content and version gate, stored data, Welcome or Main) and the Welcome screen. */
public class StartTest extends AppTestBase {

    @Test
    public void startLoadsTheContentAndShowsWelcome() {
        SplashActivity splash = launch();
        // The Welcome fragment appears only after the start's loading finishes, so the test polls
        // for it instead of checking right after launch.
        waitFor("the Welcome screen", () -> screen(splash) instanceof WelcomeFragment);

        View welcome = screen(splash).requireView();
        assertEquals("Log in", label(welcome, R.id.login_button));
        assertEquals("Register", label(welcome, R.id.register_button));
        assertEquals("Continue as guest", label(welcome, R.id.continue_as_guest_button));
        assertFalse(TagMap.INSTANCE.getMapping().isEmpty());
        // The start stores a push token, and only its local- prefix is checked, so the rest of the
        // token may vary.
        assertTrue(((String) GlobalData.INSTANCE.getData("fcm_token_key")).startsWith("local-"));
        assertEquals("TC V1 PUBLISHED May 29, 2019 | PP V1 PUBLISHED May 29, 2019", GlobalData.INSTANCE.getData("tc_version"));
        // The list key doubles as the assertion message, so a failure names the list that came
        // back empty.
        for (String list : new String[]{"brandListKey", "mallListKey", "categoryListKey"})
            assertFalse(list, ((List<?>) GlobalData.INSTANCE.getData(list)).isEmpty());
        // Error texts are kept in GlobalData under their error code as the key.
        assertEquals("This card is already registered. Please log in or enter another card number.",
                GlobalData.INSTANCE.getData("SMACAPI-1001"));

        // back on Welcome leaves the app
        splash.onBackPressed();
        // finish() only marks the activity as finishing and does not destroy it here, so
        // isFinishing is the visible sign that back left the app.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void newerServerVersionForcesTheUpdate() {
        // Serving app_version 5.1 is what this test expects to count as newer than the app, which
        // triggers the force-update layout instead of Welcome.
        server.content().put("app_version", "5.1");
        SplashActivity splash = launch();
        waitFor("the update screen", () -> splash.findViewById(R.id.force_dialog_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.updateButton).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue; the update button is
        // expected to open a market details link for the package id shown.
        assertEquals("market://details?id=com.mci.mysmac.sm", shadowOf(splash).getNextStartedActivity().getDataString());
        // The forced update halts the start at that point, so Welcome never replaces the splash
        // content.
        assertFalse(screen(splash) instanceof WelcomeFragment);
    }

    @Test
    public void storedUserGoesStraightToMain() {
        // signIn leaves the user stored, so the second launch finds that data and skips Welcome.
        signIn("juan@example.com", "Secret123");
        SplashActivity again = launch();
        waitFor("MainActivity to start", () -> startedNext(again, MainActivity.class));
        assertTrue(again.isFinishing());
    }

    @Test
    public void welcomeShowsOnboardingAndOpensLogInRegisterAndGuest() {
        SplashActivity splash = launch();
        waitFor("the Welcome screen", () -> screen(splash) instanceof WelcomeFragment);
        ViewPager pages = splash.findViewById(R.id.onboarding);
        // The pager holds one page for each entry of the onboarding_texts array.
        assertEquals(splash.getResources().getTextArray(R.array.onboarding_texts).length, pages.getAdapter().getCount());
        // Only the first text is checked, since the pager builds views only for pages near the
        // current one.
        assertTrue(texts(pages).contains(splash.getResources().getTextArray(R.array.onboarding_texts)[0].toString()));

        // Each button replaces Welcome inside the same splash activity, and back returns to it, so
        // one test can walk through all three.
        tap(splash, R.id.login_button);
        waitFor("the sign-in form", () -> screen(splash) instanceof SignInFragment);
        splash.onBackPressed();
        waitFor("the Welcome screen again", () -> screen(splash) instanceof WelcomeFragment);

        tap(splash, R.id.register_button);
        waitFor("the card number screen", () -> screen(splash) instanceof EnterCardNumberFragment);
        splash.onBackPressed();
        waitFor("the Welcome screen again", () -> screen(splash) instanceof WelcomeFragment);

        tap(splash, R.id.continue_as_guest_button);
        assertTrue(startedNext(splash, MainActivity.class));
        // Continuing as guest starts MainActivity without writing a users_logged_in entry to
        // Prefs.
        assertFalse(Prefs.INSTANCE.getPrefs().contains("users_logged_in"));
    }

    @Test
    public void welcomeAsksToAllowNotificationsWhenTheyAreOff() {
        // Notifications are switched off on the shadow NotificationManager before launch, so the
        // start finds them disabled and shows the prompt.
        shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
        SplashActivity splash = launch();
        waitFor("the notification prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SMAC would like to send you notifications.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the settings screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        // The positive button opens the system's per-app notification settings, which the intent
        // addresses by the app's package name.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(splash.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if no view
     * under root has it.
     */
    private static String label(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void tap(SplashActivity splash, int id) {
        // screen(splash) is read at tap time, so the click goes to whatever fragment is showing at
        // that moment.
        screen(splash).requireView().findViewById(id).performClick();
    }
}
