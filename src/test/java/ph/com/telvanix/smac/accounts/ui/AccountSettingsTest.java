/*
 * Robolectric tests of the accounts module's notification settings and social links screens, which
 * are opened from the Settings tab or built directly. Each change is checked both on screen and on
 * the member record the test server keeps. Confirmations are read from the texts of the latest
 * dialog. Google sign-in is simulated by handing the app a ready account result instead of the
 * Google screen; Facebook login is checked only by the activity it starts.
 */
package ph.com.telvanix.smac.accounts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.view.ViewGroup;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ph.com.telvanix.smac.accounts.R;

/** Notification settings, and the Facebook and Google links. */
public class AccountSettingsTest extends SettingsTestBase {
    private static final String JUAN = "juan@example.com";

    @Test
    public void c11NotificationSettings() {
        openSettings(JUAN, "Secret123");
        NotificationSettingsActivity screen = tapSetting("notification_settings", NotificationSettingsActivity.class);
        ViewGroup flags = screen.findViewById(R.id.flags);
        // The seeded member starts with EMAIL and SMS on and PUSH off, and each checkbox carries
        // its flag name as its view tag.
        assertTrue(((CheckBox) flags.findViewWithTag("EMAIL")).isChecked());
        assertTrue(((CheckBox) flags.findViewWithTag("SMS")).isChecked());
        assertFalse(((CheckBox) flags.findViewWithTag("PUSH")).isChecked());
        flags.findViewWithTag("SMS").performClick();
        flags.findViewWithTag("PUSH").performClick();
        screen.findViewById(R.id.btn_save).performClick();
        // Clicking SMS and PUSH toggles both, so after saving the server must hold exactly EMAIL
        // then PUSH; List.equals also requires that order.
        waitFor("the new flags on the server", () -> List.of("EMAIL", "PUSH").equals(server.member(JUAN).notificationFlags));
        waitFor("the confirmation", () -> dialogText().contains(screen.getString(R.string.accounts_msg_notify_settings_updated)));
    }

    @Test
    public void c12SocialLinks() {
        openSettings(JUAN, "Secret123");
        SocialNetworkActivity screen = tapSetting("social_links", SocialNetworkActivity.class);
        CheckedTextView facebook = screen.findViewById(R.id.btn_facebook), google = screen.findViewById(R.id.btn_google);
        // The buttons become enabled once the linked networks have loaded, so the wait marks the
        // end of that load.
        waitFor("the linked networks", facebook::isEnabled);
        assertTrue(facebook.isChecked());
        assertFalse(google.isChecked());

        signInWithGoogle(screen, google, "juan.g@gmail.example");
        waitFor("Google linked", google::isChecked);
        // Social links are keyed by network code: these checks read the Google e-mail under 02 and
        // Facebook's link under 01.
        assertEquals("juan.g@gmail.example", server.member(JUAN).socialLinks.get("02"));
        waitFor("the confirmation", () -> dialogText().contains(screen.getString(R.string.accounts_msg_link_google_success)));
        // The confirmation is closed so that the next dialog found is the unlink question.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.closeButton).performClick();

        facebook.performClick();
        // Tapping a network that is already linked asks before unlinking; its continue button sits
        // in the latest dialog.
        waitFor("the unlink question", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_continue).performClick();
        waitFor("Facebook unlinked", () -> !facebook.isChecked());
        assertNull(server.member(JUAN).socialLinks.get("01"));
        // Once unlinked, the button's label switches to the link action.
        assertEquals(screen.getString(R.string.accounts_action_link_facebook), facebook.getText().toString());
        facebook.performClick();   // Link: Facebook's own login screen
        // getNextStartedActivityForResult takes the intent from the shadow's queue of activities
        // started for a result.
        assertEquals("com.facebook.FacebookActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void googleAccountOfAnotherMemberIsNotLinked() {
        signIn(JUAN, "Secret123");
        // The screen is built directly, because the error case needs no trip through Settings.
        SocialNetworkActivity screen = Robolectric.buildActivity(SocialNetworkActivity.class).setup().get();
        CheckedTextView google = screen.findViewById(R.id.btn_google);
        waitFor("the linked networks", google::isEnabled);
        signInWithGoogle(screen, google, "maria.santos@gmail.example");
        waitFor("the error", () -> ShadowDialog.getLatestDialog() != null
                && dialogText().contains(screen.getString(R.string.accounts_error_link_google)));
        assertFalse(google.isChecked());
        // The e-mail is expected to belong to another member, so the link fails and JUAN's 02
        // entry stays empty.
        assertNull(server.member(JUAN).socialLinks.get("02"));
    }

    /** Taps the Google button and hands the sign-in screen's result (Google can't be reached) to the app. */
    private static void signInWithGoogle(Activity screen, CheckedTextView google, String email) {
        // With this switch on, starting an activity not declared in the manifest throws, so the
        // sign-in hub must be declared.
        shadowOf(screen.getApplication()).checkActivities(true);   // as a device: only declared activities start
        google.performClick();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.getComponent().getClassName());
        GoogleSignInAccount account;
        try { // the SDK's own JSON form of a signed-in account
            account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"email\":\"" + email + "\",\"expirationTime\":\"4102444800\","
                    + "\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"1\"}");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        // The account is returned under the googleSignInAccount extra with RESULT_OK, answering
        // the sign-in intent as if the hub had finished.
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
    }
}
