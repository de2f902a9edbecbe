/*
 * Exercises the perks features against the test server. It covers the Perks tab's sections and
 * grid, the search screen by category and by text, and paging of category and code lists. It also
 * covers a deal's page, the rules that set its redeem button, redeeming by PIN or by barcode, and
 * the wishlist with My Perks. Several tests first add perks, section entries or redemptions to the
 * server's data so that a case exists, then sign in with home and move from a tab. The private
 * helpers find a view in a dialog on screen, submit the redeem form, read a field's error,
 * simulate a pull-to-refresh gesture and climb from a title to its section row.
 */
package ph.com.telvanix.sm.smac.ui.perks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.util.List;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.RedeemDealActivity;
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem;
import ph.com.telvanix.smac.server.Store;

/** The Perks tab, deal lists, a deal's page, redeeming and the wishlist, against the stand-in server. */
public class PerksJobsTest extends PerksTestBase {

    /** Sections by category, the Prestige section styled apart, one section's grid, search/sort/filter. */
    @Test
    public void perksHomeBySection() {
        home(MARIA, "Prestige1");
        View tab = perksTab();
        ViewGroup sections = tab.findViewById(R.id.all_perk_container);
        // a Prestige card gets the Prestige section first, on its own grey background
        assertEquals("Prestige Exclusives", text(sections.getChildAt(0), R.id.section_name));
        // The first section's background is a ColorDrawable with this exact colour; the next
        // section has no background at all.
        assertEquals(0xFF909BA2, ((ColorDrawable) sections.getChildAt(0).getBackground()).getColor());
        assertEquals(null, sections.getChildAt(1).getBackground());
        assertTrue(texts(sections.getChildAt(1)).containsAll(List.of("Dining", "20% off your total bill", "Free dessert", "Free brewed coffee")));

        // a section's "Show all" shows that section alone, as a grid
        sectionOf(tab, "Dining").findViewById(R.id.show_all_deals_button).performClick();
        // The grid layout becomes visible only once the section's deals have loaded, so its
        // visibility is polled.
        waitFor("the Dining grid", () -> tab.findViewById(R.id.deal_grid_view_layout).getVisibility() == View.VISIBLE);
        assertEquals("Dining", text(tab, R.id.sectionname));
        // The count and the grid both cover all three Dining perks, not only those shown in the
        // section row.
        assertEquals("Showing 3 Perks", text(tab, R.id.display_count));
        assertEquals(3, ((GridView) tab.findViewById(R.id.deal_grid_view)).getAdapter().getCount());

        // sort and filter open MainActivity's side menu on their own part; search opens the search screen
        tab.findViewById(R.id.sort_by_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sort_by_section).getVisibility());
        tab.findViewById(R.id.filter_by_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filterby_section).getVisibility());
        // Opening filter hides sort, so only one part of the side menu is visible at a time.
        assertEquals(View.GONE, main.findViewById(R.id.sort_by_section).getVisibility());
        tab.findViewById(R.id.button_search).performClick();
        // Search replaces the tab with AllDealsFragment rather than opening a new activity.
        assertTrue(current() instanceof AllDealsFragment);
    }

    /** The search screen lists by category and by search; a section's "Show all" lists it whole (ShowAllDealsFragment). */
    @Test
    public void dealListsByCategoryAndSearch() {
        home(JUAN, "Secret123");
        perksTab().findViewById(R.id.button_search).performClick();
        View search = screen();
        tap(search, "Fashion");
        // The count changes only when Fashion's perks arrive from the server, so it is polled.
        waitFor("Fashion's perks", () -> text(search, R.id.display_count).equals("Showing 2 Perks"));
        assertEquals("Fashion", text(search, R.id.section_name));

        EditText query = search.findViewById(R.id.search_edittext);
        query.setText("zzz");
        // onEditorAction with IME_ACTION_SEARCH runs the field's search action, as the keyboard's
        // search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("no results", () -> search.findViewById(R.id.no_results_found).getVisibility() == View.VISIBLE);
        // The label puts the query on a second line, between curly quotes.
        assertEquals("Sorry no results found for\n\u201czzz\u201d", text(search, R.id.no_results_found_label));

        query.setText("free");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ViewGroup results = search.findViewById(R.id.perk_by_category_result);
        waitFor("sections found", () -> results.getChildCount() > 0);
        // The query "free" yields exactly two section rows, Dining first and Fashion second, each
        // with its matching perks.
        assertEquals(2, results.getChildCount());
        assertEquals("Dining", text(results.getChildAt(0), R.id.section_name));
        assertTrue(texts(results.getChildAt(0)).containsAll(List.of("Free dessert", "Free brewed coffee")));
        assertEquals("Fashion", text(results.getChildAt(1), R.id.section_name));

        // Show all in a search result opens the whole section, so its count is 3 although only two
        // Dining perks matched.
        sectionOf(results, "Dining").findViewById(R.id.show_all_deals_button).performClick();
        assertTrue(current() instanceof ShowAllDealsFragment);
        View all = screen();
        waitFor("the whole section", () -> text(all, R.id.display_count).equals("Showing 3 Perks"));
        assertEquals("Dining", text(all, R.id.section_name));
    }

    /** The next page of a category picked on the search screen stays in that category. */
    @Test
    public void nextPageStaysInThePickedCategory() {
        ObjectNode sale = (ObjectNode) server.perks().get(5);   // "Weekend Sale: up to 50% off", Fashion
        for (int i = 1; i <= 9; i++)   // 11 Fashion perks, 9 of them first in the catalogue: two pages of Fashion
            server.perks().insert(0, sale.deepCopy().put("id", "90" + i).put("headline", "Extra sale " + i));
        home(JUAN, "Secret123");
        perksTab().findViewById(R.id.button_search).performClick();
        View search = screen();
        tap(search, "Fashion");
        // The first page holds 10 perks, the server's page size, out of the 11 Fashion perks.
        waitFor("Fashion's first page", () -> text(search, R.id.display_count).equals("Showing 10 Perks"));
        search.findViewById(R.id.next_button).performClick();
        // Page 2 is awaited through the loading indicator, because the count alone would not show
        // that loading has ended.
        waitFor("page 2", () -> search.findViewById(R.id.loading_gif).getVisibility() == View.GONE);
        GridView grid = search.findViewById(R.id.deal_grid_view);
        // Every item, including page 2's, must still be in Fashion; a next page fetched without
        // the category would bring in other perks.
        for (int i = 0; i < grid.getCount(); i++)
            assertEquals("Fashion", ((DealItem) grid.getItemAtPosition(i)).getCategory().getName());
        // Page 2 adds the one remaining Fashion perk: 10 + 1 = 11.
        assertEquals("Showing 11 Perks", text(search, R.id.display_count));
    }

    /** A list by code (Discover's "Browse all perks": perks/just-for-you) pages: page 2 is appended, an empty page ends it. */
    @Test
    public void dealListByCodePages() {
        for (int i = 1; i <= 5; i++) {   // 6 + 5 perks in the section: more than the server's page of 10
            // Copies of the first perk with ids "901" to "905" are appended to the catalogue and
            // to the first section's list of perk ids.
            ObjectNode perk = ((ObjectNode) server.perks().get(0).deepCopy()).put("id", "90" + i).put("headline", "Extra perk " + i);
            server.perks().add(perk);
            ((ArrayNode) server.sections().get(0).get("perks")).add("90" + i);
        }
        home(JUAN, "Secret123");
        main.findViewById(R.id.tab_discover).performClick();
        // The button gets its click listener only after the tab has loaded, so the listener's
        // presence is what the test waits for.
        waitFor("Discover", () -> current().getView() != null && screen().findViewById(R.id.browse_all_perk_button).hasOnClickListeners());
        screen().findViewById(R.id.browse_all_perk_button).performClick();
        View list = screen();
        assertTrue(current() instanceof AllDealsFragment);
        waitFor("page 1", () -> text(list, R.id.display_count).equals("Showing 10 Perks"));
        assertEquals("Just For You", text(list, R.id.section_name));

        list.findViewById(R.id.next_button).performClick();
        // Page 2 is appended, not swapped in: 10 + 1 gives 11 items, with the fifth extra perk at
        // index 10.
        waitFor("page 2", () -> text(list, R.id.display_count).equals("Showing 11 Perks"));
        assertEquals("Extra perk 5", ((DealItem) ((GridView) list.findViewById(R.id.deal_grid_view)).getAdapter().getItem(10)).getHeadLine());
        list.findViewById(R.id.next_button).performClick();
        // Page 3 is empty, so loading ends with the count unchanged at 11.
        waitFor("the empty page 3", () -> list.findViewById(R.id.loading_gif).getVisibility() == View.GONE);
        assertEquals("Showing 11 Perks", text(list, R.id.display_count));
    }

    /** A deal's page (perks/get_perk_detail): details, the accordion, share, pull to refresh. */
    @Test
    public void dealPage() {
        home(JUAN, "Secret123");
        perksTab();
        View page = openDeal("20% off your total bill");
        assertEquals("Redeem", text(page, R.id.btn_redeem_deal));
        assertTrue(page.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertEquals("DTI Fair Trade Permit No. FTEB-000101 Series of 2024", text(page, R.id.dti_permit));
        // label2 is checked only for its shape: a word, a space, digits, " - " and more text.
        assertTrue(text(page, R.id.label2).matches("\\w+ \\d+ - .+"));
        assertEquals("Save to Wishlist", text(page, R.id.save_to_wishlist_button));

        // the accordion: opening one part closes the others
        page.findViewById(R.id.how_to_avail_show).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.how_to_avail).getVisibility());
        page.findViewById(R.id.branches_show).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.how_to_avail).getVisibility());
        ListView branches = page.findViewById(R.id.brands_listview);
        assertEquals(View.VISIBLE, branches.getVisibility());
        // Only one accordion part is open at a time, so the branch list hides again when terms and
        // conditions opens.
        assertEquals(3, branches.getAdapter().getCount());
        page.findViewById(R.id.terms_conditions_show).performClick();
        assertEquals(View.GONE, branches.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.terms_conditions).getVisibility());

        page.findViewById(R.id.invite_friend_button).performClick();
        // The share button starts a chooser; the intent being shared is the chooser's EXTRA_INTENT
        // extra.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the deal's merchant name, a newline, and the perk's site URL built
        // from its id.
        assertEquals("Kusina Grill\n" + server.baseUrl() + "/site/perks/101", share.getStringExtra(Intent.EXTRA_TEXT));

        // pulling the page down fetches it again: the member saved it meanwhile (on the website)
        server.wishlist(JUAN).add("101");
        // The perk is added to the wishlist directly on the server, so only a refetch by the pull
        // can change the button text.
        pull(page.findViewById(R.id.refresh_layout));
        waitFor("the refreshed page", () -> text(page, R.id.save_to_wishlist_button).equals("Remove from Wishlist"));
    }

    /** The redeem button for each rule: future start, limited stock gone or left, a per-member limit's wait, a calendar-only perk. */
    @Test
    public void redeemButtonRules() {
        home(JUAN, "Secret123");
        perksTab();

        View page = openDeal("Buy 1 Take 1 movie tickets");
        // This deal starts in the future, so its button is disabled and its text begins with
        // "Available ".
        assertFalse(page.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertTrue(text(page, R.id.btn_redeem_deal).startsWith("Available "));
        // up_button leaves the deal page, so the next openDeal starts again from the perks list.
        page.findViewById(R.id.up_button).performClick();

        page = openDeal("Php 500 off a full-body massage");
        assertFalse(page.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertEquals(main.getString(R.string.btn_perk_unavailable), text(page, R.id.btn_redeem_deal));
        // Limited stock that has run out gives a disabled button with the unavailable text and a
        // "None Available" label.
        assertEquals("None Available", text(page, R.id.redeem_state_label));
        page.findViewById(R.id.up_button).performClick();

        page = openDeal("Free dessert");   // limited, with stock left
        assertTrue(page.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertEquals(main.getString(R.string.btn_perk_redeem), text(page, R.id.btn_redeem_deal));
        page.findViewById(R.id.up_button).performClick();

        Store.Redemption recent = new Store.Redemption();   // juan redeemed the coffee just now: 60 s to wait
        recent.member = server.member(JUAN);
        recent.perk = "108";
        recent.mall = "1";
        // LocalDateTime.now() makes the redemption current, so the per-member wait has only just
        // started.
        recent.time = LocalDateTime.now();
        server.redemptions().add(recent);
        View coffee = openDeal("Free brewed coffee");
        assertFalse(coffee.findViewById(R.id.btn_redeem_deal).isEnabled());
        // While waiting, the button shows the time left as mm:ss under one minute, for example
        // "00:59".
        assertTrue(text(coffee, R.id.btn_redeem_deal).matches("00:[0-5]\\d"));
        assertEquals("1 redemption left", text(coffee, R.id.label_left));
        // Once 60,000 ms have passed the wait has run out, so the button is enabled again and
        // shows the redeem text.
        elapse(60_000);
        assertTrue(coffee.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertEquals(main.getString(R.string.btn_perk_redeem), text(coffee, R.id.btn_redeem_deal));
        coffee.findViewById(R.id.up_button).performClick();

        page = openDeal("Weekend Sale: up to 50% off");
        // A calendar-only perk's button adds a calendar event instead of redeeming.
        assertEquals(main.getString(R.string.btn_perk_calendar), text(page, R.id.btn_redeem_deal));
        page.findViewById(R.id.btn_redeem_deal).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        // The event is requested with ACTION_INSERT, and the perk's headline is its TITLE.
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Weekend Sale: up to 50% off", calendar.getStringExtra(CalendarContract.Events.TITLE));
    }

    /** RedeemDealActivity with PIN, amount and branch: wrong PIN and too small an amount, then success marks it redeemed. */
    @Test
    public void redeemWithPin() {
        home(JUAN, "Secret123");
        perksTab();
        View page = openDeal("20% off your total bill");
        page.findViewById(R.id.btn_redeem_deal).performClick();
        // peekNextStartedActivity leaves the intent queued for next(). The kept request is used
        // later to deliver RedeemDealActivity's result back to main.
        Intent request = shadowOf(main).peekNextStartedActivity();
        RedeemDealActivity redeem = next(main, RedeemDealActivity.class);
        View form = redeem.findViewById(R.id.container);
        Spinner branch = form.findViewById(R.id.store_branch_input);
        assertEquals(4, branch.getAdapter().getCount());   // "Select Store" and the perk's three malls
        // Position 2 in the spinner is what makes the recorded redemption's mall "2" below.
        branch.setSelection(2);
        // A wrong PIN and an amount under the minimum are sent together, so both field errors must
        // show after one submission.
        fill(form, "0000-SMAC", "300");
        waitFor("the field errors", () -> errorOf(form, R.id.deal_merchant_code_input_layout) != null);
        assertEquals("The merchant PIN is incorrect.", errorOf(form, R.id.deal_merchant_code_input_layout));
        assertEquals("The minimum purchase for this perk is Php 500.00.", errorOf(form, R.id.deal_total_amount_input_layout));
        // A rejected submission records no redemption for perk 101 on the server.
        assertTrue(server.redemptions().stream().noneMatch(r -> r.perk.equals("101")));

        fill(form, "1234-SMAC", "750");
        // Success shows a dialog with a done button; shown finds it among the dialogs Robolectric
        // has seen shown.
        waitFor("the success dialog", () -> shown(R.id.done_button) != null);
        shown(R.id.done_button).performClick();
        assertTrue(redeem.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(redeem).getResultCode());
        Store.Redemption done = server.redemptions().get(server.redemptions().size() - 1);
        // The redemption stores the perk id, the member, the amount exactly as typed, and the mall
        // picked in the spinner.
        assertEquals(List.of("101", JUAN, "750", "2"), List.of(done.perk, done.member.email, done.amount, done.mall));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);   // back on the deal page, which reloads
        // After the result arrives the page reloads from the server, so the redeemed text is
        // polled before the disabled state is checked.
        waitFor("the redeemed state", () -> text(page, R.id.btn_redeem_deal).equals(main.getString(R.string.btn_perk_redeemed)));
        assertFalse(page.findViewById(R.id.btn_redeem_deal).isEnabled());
        assertEquals("Redeemed", text(page, R.id.redeem_state_label));
    }

    /** A barcode perk shows only its barcode in RedeemDealActivity. */
    @Test
    public void redeemByBarcode() {
        home(JUAN, "Secret123");
        perksTab();
        openDeal("Free shirt with Php 2,000 purchase").findViewById(R.id.btn_redeem_deal).performClick();
        RedeemDealActivity redeem = next(main, RedeemDealActivity.class);
        // A barcode perk shows its barcode and hides the section that shows the deal's details.
        assertEquals(View.VISIBLE, redeem.findViewById(R.id.perk_barcode_layout).getVisibility());
        assertEquals(View.GONE, redeem.findViewById(R.id.deal_item_info_section).getVisibility());
    }

    /** Save and remove a perk from its page (server.wishlist), then My Perks' redeemed and saved tabs. */
    @Test
    public void wishlistAndMyPerks() {
        home(JUAN, "Secret123");
        perksTab();
        View page = openDeal("Free brewed coffee");
        page.findViewById(R.id.save_to_wishlist_button).performClick();
        // loading() must be false too, so the reply is handled before the button's text is read.
        waitFor("the saved perk", () -> server.wishlist(JUAN).contains("108") && !loading());
        assertEquals("Remove from Wishlist", text(page, R.id.save_to_wishlist_button));
        page.findViewById(R.id.save_to_wishlist_button).performClick();
        waitFor("the removed perk", () -> !server.wishlist(JUAN).contains("108") && !loading());
        assertEquals("Save to Wishlist", text(page, R.id.save_to_wishlist_button));
        // No no-internet screen appeared during the wishlist calls.
        assertEquals(View.GONE, main.findViewById(R.id.no_internet_view).getVisibility());
        // The perk is saved once more so it is on the wishlist for My Perks' saved tab below.
        page.findViewById(R.id.save_to_wishlist_button).performClick();
        waitFor("the saved perk", () -> server.wishlist(JUAN).contains("108") && !loading());

        drawer(main, R.id.nav_my_perks);
        View perks = screen();
        // The first tab of My Perks lists redeemed perks and the second lists saved ones; each is
        // polled because its list loads from the server.
        waitFor("the redeemed perks", () -> viewWithText(perks, "Free brewed coffee") != null);
        ((TabLayout) perks.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The saved tab must show both the perk already on the wishlist and the one just saved.
        waitFor("the saved perks", () -> viewWithText(perks, "Free dessert") != null && viewWithText(perks, "Free brewed coffee") != null);
    }

    /** The view with this id in a dialog on screen, or null. */
    private static View shown(int id) {
        // isShowing leaves out dialogs that were shown earlier but are no longer on screen, such
        // as a form dialog already closed.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        return null;
    }

    private static void fill(View form, String pin, String amount) {
        ((EditText) form.findViewById(R.id.deal_merchant_code_input)).setText(pin);
        ((EditText) form.findViewById(R.id.deal_total_amount_input)).setText(amount);
        // Both fields must be filled before the submit button is checked to be enabled and
        // clicked.
        assertTrue(form.findViewById(R.id.btn_submit).isEnabled());
        form.findViewById(R.id.btn_submit).performClick();
    }

    private static String errorOf(View form, int layout) {
        CharSequence error = ((TextInputLayout) form.findViewById(layout)).getError();
        // Returns null while the layout shows no error, so a waitFor can test for the error's
        // arrival.
        return error == null ? null : error.toString();
    }

    /** Pulls the refresh layout's content down past its header and lets go. */
    private static void pull(View layout) {
        // All events share one down time, taken from the uptime clock, and their event times are 1
        // ms apart.
        long t = SystemClock.uptimeMillis();
        int[] ys = {10, 60, 400, 800};
        // The first event is a down at y 10 and the rest are moves to 60, 400 and 800, a drag far
        // enough down to pass the refresh header.
        for (int i = 0; i < ys.length; i++)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, ys[i], 0));
        // The up at the last position releases the drag, which starts the refresh.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, 50, 800, 0));
    }

    /** The section row (fragment_perk_list) titled with this name. */
    private static View sectionOf(View root, String name) {
        // viewWithText finds the title; its ancestors are climbed until one contains a show-all
        // button, and that ancestor is the section row.
        View title = viewWithText(root, name);
        while (title.findViewById(R.id.show_all_deals_button) == null) title = (View) title.getParent();
        return title;
    }
}
