/*
 * Drives the settings list in MainActivity's settings tab. For a signed-in member, each row is
 * tapped and the test checks which fragment is pushed or which activity is started. For a guest,
 * the member-only rows are disabled and ignore taps, and the logout row reads Exit and restarts at
 * SplashActivity with the task cleared. The static helpers find the resumed SettingsFragment, tap
 * a row through its RecyclerView after scrolling it into place, and read the next started intent
 * from Robolectric's activity shadow.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.LogoutDialog;
import ph.com.telvanix.sm.smac.ui.accounts.UpdateProfileFragment;
import ph.com.telvanix.sm.smac.ui.customization.PreferencesFragment;
import ph.com.telvanix.smac.accounts.ui.NotificationSettingsActivity;
import ph.com.telvanix.smac.accounts.ui.SocialNetworkActivity;
import ph.com.telvanix.smac.accounts.ui.card.CardBlockActivity;
import ph.com.telvanix.smac.accounts.ui.security.EmailChangeActivity;
import ph.com.telvanix.smac.accounts.ui.security.MobileChangeActivity;
import ph.com.telvanix.smac.accounts.ui.security.PasswordChangeActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.ui.WebContentActivity;

/** The settings list in MainActivity's Settings tab, for a member and for a guest. */
public class SettingsActivityTest extends ShellJobTestBase {

    @Test
    public void memberEntriesOpenWhatTheyName() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        // The accounts module sets its logged-in account asynchronously after sign-in, so the test
        // waits for it before the settings tab is opened.
        waitFor("the accounts module's account", () -> AppController.getAccountManager().getLoggedInAccount() != null);
        main.findViewById(R.id.tab_settings).performClick();
        SettingsActivity.SettingsFragment settings = settingsIn(main);

        tapPref(settings, "update_profile");
        // update_profile and update_promo_pref replace the container's fragment instead of
        // starting an activity. Each one therefore needs a back press and a wait until settings is
        // on top again before the next row is tapped.
        assertTrue(top(main) instanceof UpdateProfileFragment);
        main.onBackPressed();
        waitFor("settings again", () -> top(main) == settings);
        tapPref(settings, "update_promo_pref");
        assertTrue(top(main) instanceof PreferencesFragment);
        main.onBackPressed();
        waitFor("settings again", () -> top(main) == settings);

        assertStarts(main, settings, "change_email", EmailChangeActivity.class);
        assertStarts(main, settings, "change_phone_number", MobileChangeActivity.class);
        assertStarts(main, settings, "change_password", PasswordChangeActivity.class);
        // block_card passes the card number without dashes in the smac.extra.CARD_NUMBER extra.
        assertEquals("8880123456789012", assertStarts(main, settings, "block_card", CardBlockActivity.class)
                .getStringExtra("smac.extra.CARD_NUMBER"));
        assertStarts(main, settings, "notification_settings", NotificationSettingsActivity.class);
        assertStarts(main, settings, "social_links", SocialNetworkActivity.class);
        // The terms row opens WebContentActivity with the terms page's URL as the intent's data,
        // not as an extra.
        assertTrue(assertStarts(main, settings, "tc", WebContentActivity.class).getDataString()
                .endsWith("/site/terms-and-conditions/content"));
        tapPref(settings, "logout");
        // For a member, logout starts no activity; it shows a LogoutDialog as the settings
        // fragment's first child fragment.
        assertTrue(settings.getChildFragmentManager().getFragments().get(0) instanceof LogoutDialog);
    }

    @Test
    public void guestEntriesAreOffAndLogoutExits() {
        MainActivity main = enterAsGuest();
        main.findViewById(R.id.tab_settings).performClick();
        SettingsActivity.SettingsFragment settings = settingsIn(main);

        for (String key : new String[]{"update_profile", "notification_settings", "block_card", "change_email"})
            assertFalse(key, settings.findPreference(key).isEnabled());
        tapPref(settings, "update_profile");
        // A tap on a disabled row changes nothing: settings stays on top and no activity is
        // queued.
        assertSame(settings, top(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertStarts(main, settings, "pp", WebContentActivity.class);

        assertEquals("Exit", settings.findPreference("logout").getTitle().toString());
        Intent exit = assertStarts(main, settings, "logout", SplashActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK makes the splash start a new task, so the guest's MainActivity
        // is not left beneath it.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    static SettingsActivity.SettingsFragment settingsIn(FragmentActivity activity) {
        // The fragment's list and preferences are usable only once it is resumed, so the test
        // waits for that state. The loop below then returns the first SettingsFragment found, or
        // null if there is none.
        waitFor("the settings list", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof SettingsActivity.SettingsFragment && f.isResumed()) return true;
            return false;
        });
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsActivity.SettingsFragment) return (SettingsActivity.SettingsFragment) f;
        return null;
    }

    /** Taps the row of the preference with this key, scrolling the list to it first. */
    static void tapPref(PreferenceFragmentCompat settings, String key) {
        RecyclerView list = settings.getListView();
        // The adapter of a PreferenceFragmentCompat list implements PreferencePositionCallback,
        // which maps a preference key to its adapter position. A row that is off screen has no
        // view holder until the list is scrolled to it.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // scrollToPosition only takes effect on the next layout pass, so the row's view holder is
        // polled for instead of being read at once.
        waitFor("the row of " + key, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor("the tap on " + key, () -> true);
    }

    /** Taps the entry and returns the intent it started, checking its target. */
    static Intent assertStarts(Activity host, PreferenceFragmentCompat settings, String key, Class<? extends Activity> type) {
        tapPref(settings, key);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // tap started. A null intent becomes a null class name, so the check fails with the key as
        // its message instead of throwing.
        assertEquals(key, type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static Fragment top(MainActivity main) {
        // The fragment in MainActivity's container is the screen on top; pushed screens such as
        // UpdateProfileFragment replace settings there.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
