package ph.com.telvanix.sm.smac.ui.perks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.Duration;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;

/** Shared steps of the perks, discover and pages tests: a signed-in member on the Home, the Perks tab, a deal's page. */
public abstract class PerksTestBase extends AppTestBase {
    protected static final String JUAN = "juan@example.com", MARIA = "maria@example.com";
    protected MainActivity main;

    /** Signs in through the app's start and waits for Home to load the member's cards (ACC). */
    protected MainActivity home(String email, String password) {
        main = signIn(email, password);
        waitFor("Home's cards", () -> GlobalData.INSTANCE.hasData("loaded_cards_key"));
        return main;
    }

    /** The Perks tab, once its sections (perks/get_perks_by_category) are shown. */
    protected View perksTab() {
        main.findViewById(R.id.tab_perks).performClick();
        View tab = screen();
        waitFor("the perk sections", () -> ((android.view.ViewGroup) tab.findViewById(R.id.all_perk_container)).getChildCount() > 0);
        return tab;
    }

    /** The view of the fragment MainActivity shows now, once it is created. */
    protected View screen() {
        waitFor("the screen's view", () -> current().getView() != null);
        return current().requireView();
    }

    /** The fragment MainActivity shows now. */
    protected Fragment current() {
        return main.getCurrentFragment();
    }

    /** Taps the deal showing this headline on the current screen and waits for its page (perks/get_perk_detail). */
    protected View openDeal(String headline) {
        tap(screen(), headline);
        return dealPage(headline);
    }

    protected View dealPage(String headline) {
        waitFor("the deal page", () -> current() instanceof DealPageInfoFragment && current().getView() != null
                && headline.contentEquals(((TextView) current().requireView().findViewById(R.id.label1)).getText())
                && !loading());
        return current().requireView();
    }

    /** Whether MainActivity shows its loading overlay (a request of the screen is under way). */
    protected boolean loading() {
        return main.findViewById(R.id.overlay_progress).getVisibility() == View.VISIBLE;
    }


    /** Lets the main looper's clock run (layout passes, delayed posts). */
    protected static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
