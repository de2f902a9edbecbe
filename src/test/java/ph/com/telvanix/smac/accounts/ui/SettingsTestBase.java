package ph.com.telvanix.smac.accounts.ui;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import ph.com.telvanix.sm.smac.ui.activities.SettingsActivity;
import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.core.AppController;

/** Signs a seeded member in, opens the Settings tab and follows the screens it starts, as a person would. */
public abstract class SettingsTestBase extends AccountJobsTestBase {

    /** Signs in through the app and opens the Settings tab of the main screen. */
    protected SettingsActivity.SettingsFragment openSettings(String email, String password) {
        main = signIn(email, password);
        waitFor("the signed-in account", () -> AppController.getAccountManager().getLoggedInAccount() != null);
        main.findViewById(ph.com.telvanix.sm.smac.R.id.tab_settings).performClick();
        waitFor("the settings list", () -> settings() != null && settings().getListView() != null
                && settings().getListView().getChildCount() > 0);
        return settings();
    }

    protected SettingsActivity.SettingsFragment settings() {
        for (Object f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SettingsActivity.SettingsFragment) return (SettingsActivity.SettingsFragment) f;
        return null;
    }

    /** Taps the settings row of the preference with this key and builds the screen it opens. */
    protected <A extends Activity> A tapSetting(String key, Class<A> type) {
        Preference pref = settings().findPreference(key);
        assertNotNull(key, pref);
        settings().scrollToPreference(pref);
        RecyclerView list = settings().getListView();
        waitFor("the " + key + " row", () -> viewWithText(list, pref.getTitle().toString()) != null);
        View row = viewWithText(list, pref.getTitle().toString());
        while (row.getParent() != list) row = (View) row.getParent();
        row.performClick();
        waitFor("idle", () -> true);
        return next(main, type);
    }

    /** The texts of the dialog shown last ("" before any). */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? "" : String.join(" ", texts(dialog.getWindow().getDecorView()));
    }
}
