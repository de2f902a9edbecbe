/*
 * Signs in, opens promo preferences from the settings tab, and checks that the categories are
 * listed with the saved ones first. Moving the last row to the top and saving must send the new
 * ranking to the server, and reopening must list the categories in that order. The helpers read
 * the DragListView's adapter directly, so most checks look at the adapter's item order rather than
 * at laid-out rows; only texts reads what is on screen.
 */
package ph.com.telvanix.sm.smac.ui.customization;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import androidx.preference.PreferenceFragmentCompat;

import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.register.data.PersonalizationItem;

/** Promo preferences from settings, listed with the saved ones first, reordered, saved and read back. */
public class PreferencesTest extends AppTestBase {

    @Test
    public void preferencesFromSettingsAreReorderedSavedAndReadBack() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        PreferencesFragment prefs = openPreferences(main);
        assertEquals(List.of("Dining", "Entertainment", "Fashion", "Beauty & Wellness"), rows(prefs));

        // what the list view does when a row is dragged from the bottom to the top
        list(prefs).getAdapter().changeItemPosition(3, 0);
        prefs.requireView().findViewById(R.id.save_preferences_button).performClick();
        // Saving reaches the server asynchronously, so the stored ranking is polled until it
        // matches the reordered list.
        waitFor("the saved ranking", () -> server.preferences("juan@example.com").equals(List.of(3, 1, 4, 2)));
        // Saving closes the preferences screen; waiting for that keeps the next openPreferences
        // from finding the old fragment still in place.
        waitFor("the settings again", () -> !(screen(main) instanceof PreferencesFragment));

        PreferencesFragment again = openPreferences(main);
        assertEquals(List.of("Beauty & Wellness", "Dining", "Entertainment", "Fashion"), rows(again));
        // rows reads the adapter, which is filled before the rows are laid out, so the on-screen
        // texts are awaited separately. The first row shows its rank "1" before the category name.
        waitFor("the rows on screen", () -> texts(list(again)).size() > 1);
        assertEquals(List.of("1", "Beauty & Wellness"), texts(list(again)).subList(0, 2));
    }

    /** Settings tab, then "promo preferences", once the categories are listed. */
    static PreferencesFragment openPreferences(MainActivity main) {
        main.findViewById(R.id.tab_settings).performClick();
        // Clicking the tab replaces the container's fragment asynchronously, so the screen is
        // polled until it is a PreferenceFragmentCompat.
        waitFor("the settings", () -> screen(main) instanceof PreferenceFragmentCompat);
        ((PreferenceFragmentCompat) screen(main)).findPreference("update_promo_pref").performClick();
        // The fragment appears before its categories load, so the adapter is awaited too;
        // otherwise rows would read an empty list.
        waitFor("the categories", () -> screen(main) instanceof PreferencesFragment
                && list((PreferencesFragment) screen(main)).getAdapter() != null);
        return (PreferencesFragment) screen(main);
    }

    static DragListView list(PreferencesFragment prefs) {
        return prefs.requireView().findViewById(R.id.preferences_list);
    }

    /** The category names in the order the list shows them. */
    @SuppressWarnings("unchecked")
    static List<String> rows(PreferencesFragment prefs) {
        List<String> names = new ArrayList<>();
        for (Object row : list(prefs).getAdapter().getItemList())
            names.add(((Pair<Long, PersonalizationItem>) row).second.getName());
        return names;
    }
}
