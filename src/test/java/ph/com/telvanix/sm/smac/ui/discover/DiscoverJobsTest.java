/*
 * Signs a member in and waits for Home's what's-new and exclusive-promo data to be held in
 * GlobalData before opening the Discover tab. It checks the tab's headings, its three banners and
 * its brand rows, and that a What's New heart adds the perk to the server's wishlist and removes
 * it again. It then follows each shortcut: the partners site in a WebViewFragment with JavaScript
 * on, the member's Members Only section in ShowAllDealsFragment, and AllPerksFragment. The same
 * tab view is clicked again after each back press.
 */
package ph.com.telvanix.sm.smac.ui.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.ui.base.WebViewFragment;
import ph.com.telvanix.sm.smac.ui.perks.AllPerksFragment;
import ph.com.telvanix.sm.smac.ui.perks.PerksTestBase;
import ph.com.telvanix.sm.smac.ui.perks.ShowAllDealsFragment;

/** The Discover tab (blocks/homepage, blocks/blocks, banners/homepage_banner) and where its buttons lead. */
public class DiscoverJobsTest extends PerksTestBase {

    @Test
    public void discoverTab() {
        home(JUAN, "Secret123");
        // Discover's What's New is built from these Home sections, so they must be loaded before
        // the tab is opened.
        waitFor("Home's sections", () -> GlobalData.INSTANCE.hasData("whats_new") && GlobalData.INSTANCE.hasData("exclusive_promo"));
        View tab = discover();
        assertEquals("Discover SMAC", text(tab, R.id.discover_homepage_headline_heading));
        assertEquals("Why SMAC?", text(tab, R.id.discover_homepage_usp_heading));
        assertEquals("Our partner brands", text(tab, R.id.discover_homepage_block_heading));
        assertEquals("Perks for you", text(tab, R.id.discover_homepage_perk_heading));
        assertEquals(3, ((ViewPager) tab.findViewById(R.id.viewpager_discover_banners)).getAdapter().getCount());
        ViewGroup brands = tab.findViewById(R.id.brand_list_layout);
        assertEquals(2, brands.getChildCount());   // two rows of three logos (brands.json has six)
        // Each brand row is a deal container; the second row holds the remaining three of the six
        // logos.
        assertEquals(3, ((ViewGroup) brands.getChildAt(1).findViewById(R.id.all_deals_container)).getChildCount());

        // What's New (from Home's sections), with its hearts: saving and removing reach the server
        ViewGroup whatsNew = tab.findViewById(R.id.all_perk_container);
        assertEquals("What's New", text(whatsNew, R.id.section_name));
        assertEquals("Buy 1 Take 1 movie tickets", text(whatsNew, R.id.deals_name));
        View heart = ((ViewGroup) whatsNew.findViewById(R.id.all_deals_container)).getChildAt(0).findViewById(R.id.button_favorite);
        heart.performClick();
        // loading() must also be false, so the second tap is not made while the first request's
        // reply is still being handled.
        waitFor("the saved perk", () -> server.wishlist(JUAN).contains("103") && !loading());
        heart.performClick();
        waitFor("the removed perk", () -> !server.wishlist(JUAN).contains("103") && !loading());
        // Saving and removing a perk leaves the brand rows as they were.
        assertEquals(2, brands.getChildCount());

        // the partners page opens in the in-app web view
        tab.findViewById(R.id.layout_earn_points).performClick();
        assertTrue(current() instanceof WebViewFragment);
        WebView web = screen().findViewById(R.id.web_view);
        // Robolectric's WebView shadow only records the last URL it was asked to load, so this
        // checks the request and not a real page.
        assertEquals("https://stageweb.partners-portal.example/partners", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Back returns to Discover, whose view, held in tab, stays valid for the next shortcut.
        main.onBackPressed();

        // exclusive promos: the member's Members Only section, whole
        tab.findViewById(R.id.layout_exclusive_promos).performClick();
        assertTrue(current() instanceof ShowAllDealsFragment);
        View promos = screen();
        // The count and section name are set only once the member's promos arrive, so the count is
        // polled.
        waitFor("the exclusive promos", () -> text(promos, R.id.display_count).equals("Showing 2 Perks"));
        assertEquals("Members Only", text(promos, R.id.section_name));
        main.onBackPressed();

        tab.findViewById(R.id.layout_redeem_perk).performClick();
        assertTrue(current() instanceof AllPerksFragment);
    }

    private View discover() {
        main.findViewById(R.id.tab_discover).performClick();
        // The headline heading is filled after the view exists, so non-empty heading text marks
        // the tab as ready to be read.
        waitFor("Discover", () -> current().getView() != null && text(current().requireView(), R.id.discover_homepage_headline_heading).length() > 0);
        return current().requireView();
    }
}
