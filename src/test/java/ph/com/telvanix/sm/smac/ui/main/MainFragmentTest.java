/*
 * Tests Home after sign-in and the terms advisory shown over it. The first test reads the card
 * header, the progress toward the goal, the avatar picked from the member's stored gender, the
 * order of Home's sections and the wishlist hearts. Taps on those hearts change the server's
 * wishlist and show on every card of the same perk. The second test dismisses the advisory and
 * checks the consent record the server receives. It then raises the terms version on the server
 * and relaunches to see the advisory again. A @Before step empties MainFragment's static gender
 * cache, so no test sees a gender fetched by an earlier one.
 */
package ph.com.telvanix.sm.smac.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.ui.activities.MainActivity;
import ph.com.telvanix.sm.smac.ui.activities.SplashActivity;
import ph.com.telvanix.smac.core.ui.WebContentActivity;

/** Home and the terms advisory with its consent. */
public class MainFragmentTest extends AppTestBase {

    /** MainFragment keeps fetched genders for the life of the process; each test is a fresh install. */
    @Before
    public void forgetCachedGenders() throws Exception {
        // memCache is a private static field, so it is reached by reflection and read with
        // get(null). Clearing the map keeps the same object the fragment refers to.
        Field cache = MainFragment.class.getDeclaredField("memCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void homeShowsTheCardBalanceProgressAvatarSectionsAndWishlistHearts() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        View home = screen(main).requireView();
        ViewGroup sections = home.findViewById(R.id.all_perk_container);
        // Sections are added only after Home's data loads, so an empty container means Home is not
        // ready to be read.
        waitFor("the home sections", () -> sections.getChildCount() > 0);

        assertEquals("Hi, Juan", text(home, R.id.name_on_card));
        assertEquals("Membership status: SMAC", text(home, R.id.card_status));
        assertEquals("8880-1234-5678-9012", text(home, R.id.card_number));
        assertEquals("12,500 Pts", text(home, R.id.smac_balance));
        // The goal and progress agree on a 150,000 target: 45,000 spent leaves 105,000 and is 30%
        // of 150,000.
        assertEquals("105,000", text(home, R.id.goal));
        assertEquals(30, ((ProgressBar) home.findViewById(R.id.rtp_progress)).getProgress());
        // The avatar is chosen once the gender is stored in Prefs under the card number followed
        // by "-gender", so that key is awaited before the drawable is checked.
        waitFor("the avatar from the member data", () -> Prefs.INSTANCE.getPrefs().contains("8880123456789012-gender"));
        assertEquals(R.drawable.profile_avatar_male, drawableOf(home.findViewById(R.id.profile_pic)));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getChildCount(); i++) {
            TextView name = sections.getChildAt(i).findViewById(R.id.section_name);
            // The banner row has no section_name view, so it is labelled "banners" by hand and the
            // whole order is checked as one list.
            names.add(name == null ? "banners" : name.getText().toString());
        }
        // The order puts Just For You first, the banners second, then What's New and Members Only;
        // indexes 0, 1 and 3 below rely on it.
        assertEquals(List.of("Just For You", "banners", "What's New", "Members Only"), names);
        assertEquals(3, ((ViewPager) sections.getChildAt(1).findViewById(R.id.viewpager_discover_banners)).getAdapter().getCount());
        assertTrue(texts(sections.getChildAt(0)).containsAll(List.of("20% off your total bill", "Free dessert")));

        // 102 is on Juan's wishlist: its heart is full; a tap takes it off, a tap on 101 puts that one on
        ImageView dessert = heart(sections.getChildAt(0), "Free dessert");
        assertEquals(R.drawable.heart_solid, drawableOf(dessert));
        dessert.performClick();
        waitFor("the removal on the server", () -> !server.wishlist("juan@example.com").contains("102"));
        assertEquals(R.drawable.heart_outline, drawableOf(dessert));

        heart(sections.getChildAt(0), "20% off your total bill").performClick();
        waitFor("the addition on the server", () -> server.wishlist("juan@example.com").contains("101"));
        // The heart tapped in Just For You also fills for the same perk's card in the fourth row,
        // Members Only, so wishlist state is shared across section rows.
        assertEquals(R.drawable.heart_solid, drawableOf(heart(sections.getChildAt(3), "20% off your total bill")));
    }

    @Test
    public void termsAdvisoryRecordsConsentAndReturnsWhenTheServerRaisesTheVersion() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        View advisory = advisory(main);
        assertTrue(text(advisory, R.id.consent).contains("Terms"));
        advisory.findViewById(R.id.dismiss_button).performClick();
        // Exactly one consent record must arrive after dismissing; its card, channel and version
        // fields are checked next.
        waitFor("the consent on the server", () -> server.consents().size() == 1);
        Map<String, String> consent = server.consents().get(0);
        assertEquals("8880123456789012", consent.get("card"));
        assertEquals("SMAC Android-Member Advisory", consent.get("channel"));
        assertTrue(consent.get("version").startsWith("TC V1 PUBLISHED May 29, 2019 | PP V1"));
        // The advisory is removed only after the consent is sent, so its tag is polled until no
        // fragment holds it.
        waitFor("the advisory to close", () -> main.getSupportFragmentManager().findFragmentByTag("advisory") == null);

        // new terms on the server: the next start of the app asks again, and "View" opens them
        server.content().with("terms_and_conditions").put("version", "v2");
        SplashActivity splash = launch();
        // No sign-in step follows launch; the session carries over, and the splash goes on to
        // MainActivity by itself.
        waitFor("Home", () -> startedNext(splash, MainActivity.class));
        MainActivity again = next(splash, MainActivity.class);
        advisory(again).findViewById(R.id.btn_show_tc).performClick();
        // View starts WebContentActivity with the terms page's URL as the intent's data.
        Intent terms = shadowOf(again).getNextStartedActivity();
        assertEquals(WebContentActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/site/terms-and-conditions/content", terms.getDataString());
        // The second consent carries version two, and the member's stored terms version on the
        // server is updated to match.
        waitFor("the second consent", () -> server.consents().size() == 2);
        assertTrue(server.consents().get(1).get("version").startsWith("TC V2 PUBLISHED"));
        assertTrue(server.member("juan@example.com").tcVersion.startsWith("TC V2"));
    }

    private static View advisory(MainActivity main) {
        // The advisory is found by its "advisory" tag and needs a view before its buttons can be
        // clicked or read.
        waitFor("the terms advisory", () -> main.getSupportFragmentManager().findFragmentByTag("advisory") instanceof AdvisoryFragment
                && main.getSupportFragmentManager().findFragmentByTag("advisory").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("advisory").requireView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int drawableOf(ImageView view) {
        // Robolectric's drawable shadow keeps the resource id a drawable was created from, so
        // icons are compared by that id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The heart of the deal card with this headline in a section row. */
    static ImageView heart(View section, String headline) {
        ViewGroup deals = section.findViewById(R.id.all_deals_container);
        // Cards are matched by headline; an unknown headline fails the test with its name instead
        // of returning null.
        for (int i = 0; i < deals.getChildCount(); i++)
            if (headline.equals(text(deals.getChildAt(i), R.id.deals_name)))
                return deals.getChildAt(i).findViewById(R.id.button_favorite);
        throw new AssertionError("no deal " + headline);
    }
}
