/*
 * Signs a member in, opens the account tab's two-page points pager, and checks that its second
 * page shows 150,000 minus the first card's spending and that tapping that page opens
 * RoadToPrestigeActivity. It then opens the privacy policy from the drawer and checks two things:
 * the URL the WebView was asked to load, and the page the test server really returns at that URL.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.accounts.AccountsFragment;
import ph.com.telvanix.sm.smac.ui.perks.PerksTestBase;
import ph.com.telvanix.smac.core.ui.WebContentActivity;
import ph.com.telvanix.smac.server.Store;

/** Road to Prestige from the Account tab's points pager, and the website's pages in WebContentActivity. */
public class PerksPagesTest extends PerksTestBase {

    @Test
    public void roadToPrestigeAndWebsitePages() throws Exception {
        home(JUAN, "Secret123");
        main.findViewById(R.id.tab_account).performClick();
        AccountsFragment account = (AccountsFragment) main.getCurrentFragment();
        // The pager and its adapter appear only after the fragment's view exists, so each link of
        // the chain is checked before the adapter is read.
        waitFor("the card's points", () -> account.getView() != null && account.requireView().findViewById(R.id.card_points_pager) != null
                && ((ViewPager) account.requireView().findViewById(R.id.card_points_pager)).getAdapter() != null);
        ViewPager pager = account.requireView().findViewById(R.id.card_points_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // The second page's views exist only after setCurrentItem has moved the pager to it, so
        // bg1 is polled for rather than looked up at once.
        waitFor("the Road to Prestige page", () -> pager.findViewById(R.id.bg1) != null);
        Store.Card card = server.member(JUAN).cards.get(0);
        // The expected goal uses thousands grouping; for example, a spending of 45,000 leaves
        // 150,000 − 45,000 and is shown as "105,000".
        assertEquals(new DecimalFormat("#,##0").format(150000 - card.spending.intValue()), text(pager, R.id.goal));
        pager.findViewById(R.id.bg1).performClick();
        RoadToPrestigeActivity road = next(main, RoadToPrestigeActivity.class);
        assertEquals("Road to Prestige", road.getTitle().toString());

        // the drawer's privacy policy: the website URL from the settings, a page the stand-in server serves
        drawer(main, R.id.nav_privacy_policy);
        WebContentActivity page = next(main, WebContentActivity.class);
        String url = server.baseUrl() + "/site/privacy-policy/content";
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The url label holds just the host of the loaded address, so only the loopback host is
        // expected, not the full path.
        assertEquals("127.0.0.1", text(page.findViewById(android.R.id.content), R.id.url));
        // Robolectric's WebView shadow only records the URL it was given, so the page is fetched
        // directly to prove the server serves the privacy policy there.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Privacy Policy</h1>"));
        }
    }
}
