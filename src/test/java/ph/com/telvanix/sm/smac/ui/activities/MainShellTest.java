/*
 * Exercises MainActivity's shell against the fake server: bottom tabs and back navigation, the
 * drawer's header and items, sort and filter panels that decide which perks appear, a
 * location-based filter, the notification pop-up and inbox, and deal links. Tests act through tap,
 * which clicks a view and then runs one wait. They read the current fragment through screen and
 * view. started takes the next started intent off Robolectric's queue, so each drawer item is
 * checked right after it is tapped. pick and headlines drive and read the adapter-backed lists and
 * the deal grid directly.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Prefs;
import ph.com.telvanix.sm.smac.ui.accounts.AccountsFragment;
import ph.com.telvanix.sm.smac.ui.accounts.MyAccountPerks;
import ph.com.telvanix.sm.smac.ui.discover.DiscoverFragment;
import ph.com.telvanix.sm.smac.ui.main.MainFragment;
import ph.com.telvanix.sm.smac.ui.perks.AllDealsFragment;
import ph.com.telvanix.sm.smac.ui.perks.AllPerksFragment;
import ph.com.telvanix.sm.smac.ui.perks.DealPageInfoFragment;
import ph.com.telvanix.sm.smac.ui.perks.ShowAllDealsFragment;
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem;
import ph.com.telvanix.sm.smac.ui.splash.WelcomeFragment;
import ph.com.telvanix.smac.accounts.ui.card.CardsActivity;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.ui.WebContentActivity;

/** Tabs and back stack, the drawer, filter and sort, notifications, deal links. */
public class MainShellTest extends AppTestBase {

    @Test
    public void tabsOpenTheirScreensAndBackWalksTheAppsOwnStack() {
        // home() waits for Home's sections before any tab is tapped, so the account and its cards
        // are loaded first.
        MainActivity main = home(signIn("juan@example.com", "Secret123"));
        tap(main, R.id.tab_perks);
        // Each tab is identified by the fragment type shown. The perks tab also waits for the
        // Dining category text, so its data has arrived.
        waitFor("the perks by category", () -> screen(main) instanceof AllPerksFragment && texts(view(main)).contains("Dining"));
        tap(main, R.id.tab_discover);
        waitFor("Discover", () -> screen(main) instanceof DiscoverFragment);
        tap(main, R.id.tab_account);
        waitFor("the account tab", () -> screen(main) instanceof AccountsFragment);
        // The account tab hides the action bar.
        assertFalse(main.getSupportActionBar().isShowing());
        tap(main, R.id.tab_settings);
        waitFor("the settings", () -> screen(main) instanceof SettingsActivity.SettingsFragment);
        // Returning Home waits for its sections again before the deal walk below reads them.
        home(main);

        // Home, a section's "View all", one of its deals; the toolbar's up arrow and Back step back down
        View justForYou = ((ViewGroup) view(main).findViewById(R.id.all_perk_container)).getChildAt(0);
        justForYou.findViewById(R.id.show_all_deals_button).performClick();
        waitFor("the section's deals", () -> screen(main) instanceof ShowAllDealsFragment
                && ((GridView) view(main).findViewById(R.id.deal_grid_view)).getCount() > 0);
        GridView grid = view(main).findViewById(R.id.deal_grid_view);
        // The grid's first item view is built from the adapter and passed to performItemClick, so
        // the click does not depend on the grid having laid out children.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor("the deal page", () -> screen(main) instanceof DealPageInfoFragment
                && texts(view(main)).contains("20% off your total bill"));
        // On a deal page the up arrow is visible. After up and Back return to Home, the drawer
        // button is visible again and the up arrow is INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, main.findViewById(R.id.up_button).getVisibility());
        tap(main, R.id.up_button);
        waitFor("the section again", () -> screen(main) instanceof ShowAllDealsFragment);
        main.onBackPressed();
        waitFor("Home again", () -> screen(main) instanceof MainFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.nav_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.up_button).getVisibility());
    }

    @Test
    public void drawerSwitchesTheCardAndOpensEachItem() {
        // The status is set before signing in, so the drawer's card spinner below lists two cards.
        server.card("8880123400001111").status = 1;   // Juan's second card, active again
        MainActivity main = home(signIn("juan@example.com", "Secret123"));
        tap(main, R.id.nav_button);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Juan P Dela Cruz", ((TextView) header.findViewById(R.id.nav_user_name)).getText().toString());
        Spinner cards = header.findViewById(R.id.nav_card_number);
        assertEquals(2, cards.getCount());
        // Picking the second spinner entry switches Home to that card. The number is shown in
        // groups of four joined by dashes, and the balance reads "0 Pts".
        cards.setSelection(1);
        waitFor("the other card on Home", () -> screen(main) instanceof MainFragment
                && "8880-1234-0000-1111".equals(text(view(main), R.id.card_number)) && "0 Pts".equals(text(view(main), R.id.smac_balance)));
        // The switch is stored as the account's primary card, not just displayed.
        assertEquals("8880123400001111", AppController.getAccountManager().getLoggedInAccount().getPrimaryCard().getNumber());

        // Each drawer item is checked straight after its tap, because started() takes the next
        // started intent and a later check would see a different one.
        drawer(main, R.id.nav_contact_us);
        assertEquals(ContactUsActivity.class.getName(), started(main).getComponent().getClassName());
        drawer(main, R.id.nav_help);
        assertEquals(FaqActivity.class.getName(), started(main).getComponent().getClassName());
        drawer(main, R.id.nav_manage_my_card);
        assertEquals(CardsActivity.class.getName(), started(main).getComponent().getClassName());
        drawer(main, R.id.nav_privacy_policy);
        Intent privacy = started(main);
        assertEquals(WebContentActivity.class.getName(), privacy.getComponent().getClassName());
        // Privacy policy and terms open WebContentActivity with a URL built from the server's base
        // URL plus a fixed path.
        assertEquals(server.baseUrl() + "/site/privacy-policy/content", privacy.getDataString());
        drawer(main, R.id.nav_terms_and_conditions);
        assertEquals(server.baseUrl() + "/site/terms-and-conditions/content", started(main).getDataString());
        // My perks and settings replace the shown fragment instead of starting an activity.
        drawer(main, R.id.nav_my_perks);
        waitFor("My perks", () -> screen(main) instanceof MyAccountPerks);
        drawer(main, R.id.nav_settings);
        waitFor("the settings", () -> screen(main) instanceof SettingsActivity.SettingsFragment);
        drawer(main, R.id.nav_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirm_logout).performClick();
        Intent out = started(main);
        assertEquals(SplashActivity.class.getName(), out.getComponent().getClassName());
        // Confirming sign-out starts SplashActivity with the log_out extra set to true and removes
        // the users_logged_in key.
        assertTrue(out.getBooleanExtra("log_out", false));
        assertFalse(Prefs.INSTANCE.getPrefs().contains("users_logged_in"));
    }

    @Test
    public void guestDrawerOffersExitAndTheInboxIsEmpty() {
        SplashActivity splash = launch();
        waitFor("the Welcome screen", () -> screen(splash) instanceof WelcomeFragment);
        view(splash).findViewById(R.id.continue_as_guest_button).performClick();
        MainActivity main = next(splash, MainActivity.class);
        tap(main, R.id.nav_button);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The guest header shows "Guest" as the user name and makes no_card_number visible.
        assertEquals("Guest", ((TextView) header.findViewById(R.id.nav_user_name)).getText().toString());
        assertEquals(View.VISIBLE, header.findViewById(R.id.no_card_number).getVisibility());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // For a guest, card management and My perks are disabled, and the sign-out item is titled
        // "Exit".
        assertFalse(menu.findItem(R.id.nav_manage_my_card).isEnabled());
        assertFalse(menu.findItem(R.id.nav_my_perks).isEnabled());
        assertEquals("Exit", menu.findItem(R.id.nav_sign_out).getTitle().toString());

        tap(main, R.id.notif_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.notification_view).getVisibility());
        // With no notifications, the inbox list has zero rows and its empty view is visible.
        assertEquals(0, ((ListView) main.findViewById(R.id.notification_listview)).getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_notification_view).getVisibility());

        drawer(main, R.id.nav_sign_out);
        // Exit also starts SplashActivity with log_out set to true.
        assertTrue(started(main).getBooleanExtra("log_out", false));
    }

    @Test
    public void sortAndFilterPanelsBuildThePerksQuery() {
        MainActivity main = home(signIn("juan@example.com", "Secret123"));
        tap(main, R.id.tab_perks);
        waitFor("the perks by category", () -> screen(main) instanceof AllPerksFragment && texts(view(main)).contains("Dining"));

        // The sort panel opens, "ending soon" is chosen, and the sort button applies it before
        // filtering begins.
        view(main).findViewById(R.id.sort_by_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sort_by_section).getVisibility());
        tap(main, R.id.sort_ending_soon);
        tap(main, R.id.sort_button);
        // Dining perks at SM North EDSA, ending soonest first
        view(main).findViewById(R.id.filter_by_button).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.filterby_section).getVisibility());
        // The category is chosen by its visible text, and the branch by a row in the location
        // list.
        viewWithText(main.findViewById(R.id.category_options), "Dining").performClick();
        tap(main, R.id.branch_location_option);
        pick(main.findViewById(R.id.location_listview), "SM North EDSA");
        // The location button shows the chosen branch's name.
        assertEquals("SM North EDSA", text(main.getWindow().getDecorView(), R.id.location_button));
        tap(main, R.id.apply_filter_menu_button);
        // The grid must show exactly these two headlines in this order, which shows that both the
        // filter and the ending-soon order were applied. Applying also hides the right-side menu.
        waitFor("the filtered perks", () -> headlines(main).equals(List.of("Free brewed coffee", "20% off your total bill")));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.right_side_menu).getVisibility());

        // the same with one brand, found by typing part of its name
        view(main).findViewById(R.id.filter_by_button).performClick();
        tap(main, R.id.select_brand_name_button);
        ((TextView) main.findViewById(R.id.brand_input_search)).setText("kusina");
        pick(main.findViewById(R.id.brands_listview), "Kusina Grill");
        tap(main, R.id.apply_filter_menu_button);
        // Adding the brand narrows the result to a single headline.
        waitFor("the perks of that brand", () -> headlines(main).equals(List.of("20% off your total bill")));
    }

    @Test
    public void nearbyUsesTheDevicesLocation() throws Exception {
        MainActivity main = home(signIn("juan@example.com", "Secret123"));
        tap(main, R.id.tab_perks);
        waitFor("the perks by category", () -> screen(main) instanceof AllPerksFragment && texts(view(main)).contains("Dining"));
        // Coarse location permission is granted before the Nearby option is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        view(main).findViewById(R.id.filter_by_button).performClick();
        tap(main, R.id.nearby_location_option);
        assertEquals("Nearby", text(main.getWindow().getDecorView(), R.id.location_button));
        // the fused location provider reports a fix in Cebu City
        Location cebu = new Location("fused");
        cebu.setLatitude(10.3157);
        cebu.setLongitude(123.8854);
        // MainActivity's location callback is private, so it is reached by reflection and handed a
        // LocationResult directly, with no location service involved. The field name must match
        // MainActivity's.
        Field callback = MainActivity.class.getDeclaredField("mLocationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(main)).onLocationResult(LocationResult.create(List.of(cebu)));
        // The filter is applied only after the fix has been delivered.
        tap(main, R.id.apply_filter_menu_button);
        // only the Fashion perks run at SM City Cebu
        waitFor("the perks near Cebu", () -> headlines(main).equals(List.of("Free shirt with Php 2,000 purchase", "Weekend Sale: up to 50% off")));

        // from the search screen the filter opens a deals list, whose body joins the category and the fix with one "&"
        view(main).findViewById(R.id.button_search).performClick();
        // The search button opens AllDealsFragment, whose own filter button is used next.
        waitFor("the search screen", () -> screen(main) instanceof AllDealsFragment);
        view(main).findViewById(R.id.filter_by_button).performClick();
        viewWithText(main.findViewById(R.id.category_options), "Fashion").performClick();
        tap(main, R.id.apply_filter_menu_button);
        // postBody is read from the new fragment's arguments. Fashion is sent as category=2,
        // followed by the fix's latitude and longitude exactly as set, joined by single
        // ampersands.
        assertEquals("category=2&latitude=10.3157&longitude=123.8854", screen(main).requireArguments().getString("postBody"));
        waitFor("the Fashion perks near Cebu", () -> headlines(main).equals(List.of("Free shirt with Php 2,000 purchase", "Weekend Sale: up to 50% off")));
    }

    @Test
    public void notificationsSubscribeShowThePopUpAndTheInboxOpensTheDeal() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        // Signing in subscribes the device once. The subscription carries the member's e-mail, and
        // its device_id equals the token stored under fcm_token_key.
        waitFor("the device subscription", () -> server.subscriptions().size() == 1);
        assertEquals("juan@example.com", server.subscriptions().get(0).get("email"));
        assertEquals(Prefs.INSTANCE.getPrefs().getString("fcm_token_key", null), server.subscriptions().get(0).get("device_id"));
        View popup = main.findViewById(R.id.popup_ads_view);
        // The pop-up shows the notification's title, and the badge counts one unread notification.
        waitFor("the in-app pop-up", () -> popup.getVisibility() == View.VISIBLE);
        assertEquals("Your free coffee is waiting", text(popup, R.id.popup_ads_title));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.notif_numbers));
        // Learn more opens the coffee deal and hides the pop-up as GONE.
        tap(main, R.id.popup_ads_learn_more_button);
        waitFor("the coffee deal", () -> screen(main) instanceof DealPageInfoFragment && texts(view(main)).contains("Free brewed coffee"));
        assertEquals(View.GONE, popup.getVisibility());
        tap(main, R.id.up_button);

        tap(main, R.id.notif_button);
        ListView inbox = main.findViewById(R.id.notification_listview);
        // The inbox row is built fresh from the adapter; read_flag is VISIBLE while the
        // notification is unread.
        View row = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Your free coffee is waiting", text(row, R.id.notification_title));
        assertEquals(View.VISIBLE, row.findViewById(R.id.read_flag).getVisibility());
        // Opening the deal from the inbox marks the notification read: the badge becomes GONE and
        // a freshly built row shows read_flag INVISIBLE.
        inbox.performItemClick(row, 0, 0);
        waitFor("the deal from the inbox", () -> screen(main) instanceof DealPageInfoFragment && texts(view(main)).contains("Free brewed coffee"));
        tap(main, R.id.up_button);
        assertEquals(View.GONE, main.findViewById(R.id.notif_numbers).getVisibility());
        tap(main, R.id.notif_button);
        assertEquals(View.INVISIBLE, inbox.getAdapter().getView(0, null, inbox).findViewById(R.id.read_flag).getVisibility());
    }

    @Test
    public void notificationWithoutADealStaysUnread() {
        // Adds a copy of the first notification with a new title and a deep link to the site root,
        // which has no deal in it. The pop-up then shows this added entry.
        server.notifications().add(server.notifications().get(0).deepCopy().put("title", "Mall hours")
                .put("deep_link", server.baseUrl() + "/site"));
        MainActivity main = signIn("juan@example.com", "Secret123");
        waitFor("the in-app pop-up", () -> main.findViewById(R.id.popup_ads_view).getVisibility() == View.VISIBLE);
        assertEquals("Mall hours", text(main.getWindow().getDecorView(), R.id.popup_ads_title));
        tap(main, R.id.notif_button);
        ListView inbox = main.findViewById(R.id.notification_listview);
        // Tapping row 0 gives the toast "NO ID FOUND", and the badge stays at "1", so nothing was
        // marked read.
        inbox.performItemClick(inbox.getAdapter().getView(0, null, inbox), 0, 0);
        assertEquals("NO ID FOUND", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.notif_numbers));
    }

    @Test
    public void dealLinkOpensThatDeal() {
        signIn("juan@example.com", "Secret123");
        // The link host comes from the deal_link_host string, and the last path segment is 103.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + RuntimeEnvironment.getApplication().getString(R.string.deal_link_host) + "/103"));
        // resolveActivity checks that the manifest's intent filters send this link to MainActivity
        // before the activity is built with it.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        link.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        // The link intent is delivered at creation, so the linked deal must open without any tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        waitFor("the linked deal", () -> screen(main) instanceof DealPageInfoFragment && texts(view(main)).contains("Buy 1 Take 1 movie tickets"));
    }

    /** Waits for Home's sections (the account and its cards are loaded by then). */
    private static MainActivity home(MainActivity main) {
        // Waits until MainFragment is shown and its all_perk_container holds at least one section.
        tap(main, R.id.tab_home);
        waitFor("Home", () -> screen(main) instanceof MainFragment
                && ((ViewGroup) view(main).findViewById(R.id.all_perk_container)).getChildCount() > 0);
        return main;
    }

    /**
     * requireView throws when the current fragment has no view yet.
     */
    private static View view(androidx.fragment.app.FragmentActivity activity) {
        return screen(activity).requireView();
    }

    /**
     * After the click, one wait runs whose condition holds at once, ending on its first check.
     */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        waitFor("the tap", () -> true);
    }


    private static Intent started(Activity from) {
        // Returns null once no started intent is left.
        return shadowOf(from).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row showing this text in a list. */
    private static void pick(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++)
            if (text.equals(list.getAdapter().getItem(i).toString()) || text.equals(((TextView) list.getAdapter().getView(i, null, list)).getText().toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** The deals the perks tab's result grid shows. */
    private static List<String> headlines(MainActivity main) {
        List<String> out = new ArrayList<>();
        AdapterView<?> grid = view(main).findViewById(R.id.deal_grid_view);
        // While the grid has no adapter or is not shown, the result is empty, so waits comparing
        // against a list keep waiting. Every item must be a DealItem.
        if (grid.getAdapter() != null && grid.isShown())
            for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((DealItem) grid.getAdapter().getItem(i)).getHeadLine());
        return out;
    }
}
