/*
 * Drives a signed-in member through the Account tab and the profile-update form, checking what the
 * screens show and what the server stores afterwards. openAccountTab signs in, waits for Home's
 * cards and switches tabs, and openUpdateProfile builds on it through the tab's shortcut. Tests
 * that reorder or add the member's cards change the server's store under its lock before signing
 * in, so the app reads the changed list from the start. Spinners, dialogs and started activities
 * are read through small helpers that wait for the asynchronous UI before reading it.
 */
package ph.com.telvanix.sm.smac.ui.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.data.Card;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.sm.smac.ui.activities.ContactUsActivity;
import ph.com.telvanix.sm.smac.ui.activities.FaqActivity;
import ph.com.telvanix.sm.smac.ui.activities.SettingsActivity;
import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.ui.card.CardBlockActivity;
import ph.com.telvanix.smac.accounts.ui.card.CardsActivity;
import ph.com.telvanix.smac.accounts.ui.card.PointsTransferActivity;
import ph.com.telvanix.smac.core.ui.WebContentActivity;
import ph.com.telvanix.smac.server.Store;

/** The Account tab (ACC, TRANS, PTHIST and its shortcuts) and updating the profile (MEMDATA, UPDINFO). */
public class AccountJobsTest extends AccountJobsTestBase {
    /**
     * JUAN_CARD holds the card's digits with no separators. Screen texts are stripped of spaces
     * and dashes before they are compared with it.
     */
    private static final String JUAN = "juan@example.com", JUAN_CARD = "8880123456789012";

    /** Signs in, waits for Home to have the cards, picks the Account tab; returns its points pane once the card shows. */
    private View openAccountTab(String email, String password) {
        signedIn(email, password);
        // The tab is only tapped once Home has stored its cards under this GlobalData key, so the
        // Account tab has cards to show.
        waitFor("Home's cards", () -> GlobalData.INSTANCE.hasData("loaded_cards_key"));
        main.findViewById(R.id.tab_account).performClick();
        // The cast expects the tab click to have already made AccountsFragment current. Otherwise
        // it throws and fails the test.
        AccountsFragment tab = (AccountsFragment) main.getCurrentFragment();
        // Both the child points fragment and the balance view must exist before the points
        // fragment's view is returned.
        waitFor("the card's points", () -> tab.getChildFragmentManager().findFragmentById(R.id.accounts_card_points_fragment_container) != null
                && tab.requireView().findViewById(R.id.smac_balance) != null);
        return tab.getChildFragmentManager().findFragmentById(R.id.accounts_card_points_fragment_container).requireView();
    }

    /** From the Account tab's Update profile shortcut, once the member's data (MEMDATA) fills the form. */
    private View openUpdateProfile(String email, String password) {
        openAccountTab(email, password).findViewById(R.id.btn_update_profile).performClick();
        UpdateProfileFragment profile = (UpdateProfileFragment) main.getCurrentFragment();
        // getView is null until the fragment is created. A non-empty last name is taken as the
        // sign that the member's data has arrived.
        waitFor("the member's data", () -> profile.getView() != null && shown(profile.requireView(), R.id.last_name).length() > 0);
        return profile.requireView();
    }

    private static String shown(View root, int id) {
        View v = root.findViewById(id);
        // For a spinner this reads the TextView shown for the selected row, which is null until
        // that row is laid out. pick waits for it for that reason.
        return v instanceof Spinner ? ((TextView) ((Spinner) v).getSelectedView()).getText().toString()
                : ((TextView) v).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Picks the spinner's item with this label (a card by its number) once it is offered, and waits for it to show. */
    private static void pick(View root, int id, String label) {
        Spinner spinner = root.findViewById(id);
        // The items arrive asynchronously, so the label must be offered before it can be selected.
        waitFor(label, () -> indexOf(spinner, label) >= 0);
        spinner.setSelection(indexOf(spinner, label));
        // The index is looked up again on every poll, so the wait still ends on the right row if
        // the adapter is replaced meanwhile.
        waitFor(label + " picked", () -> spinner.getSelectedView() != null && spinner.getSelectedItemPosition() == indexOf(spinner, label));
    }

    private static int indexOf(Spinner spinner, String label) {
        // A spinner with no adapter yet gives -1 instead of throwing.
        for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            // Cards match by number and other items by String.valueOf. For example, "Makati"
            // matches an item whose toString is "Makati".
            if (label.equals(item instanceof Card ? ((Card) item).getNumber() : String.valueOf(item))) return i;
        }
        return -1;
    }

    /** The showing dialog with this text (the member advisory may show too). */
    private static Dialog dialogWith(String content) {
        // The first showing dialog whose text contains the content wins. null means none is
        // showing yet.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && text(d).contains(content)) return d;
        return null;
    }

    /** The next activity the app started: its class and intent. */
    private Intent started(Class<?> type) {
        // getNextStartedActivity consumes the intent, so successive calls check started activities
        // in order. If nothing started, getComponent throws on null.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void accountTabShowsTheCardsPointsAndHistoryAndOpensEachShortcut() {
        View points = openAccountTab(JUAN, "Secret123");
        View picker = main.findViewById(R.id.accounts_card_select_fragment_container);
        ListView history = points.findViewById(R.id.transaction_listview), transfers = points.findViewById(R.id.pthist_listview);
        // The expected counts are the server's five transactions and two transfers for this
        // member.
        waitFor("the history", () -> history.getAdapter().getCount() == 5 && transfers.getAdapter().getCount() == 2);

        // The card picker lists ACC's cards; only the active one can be picked.
        picker.findViewById(R.id.selected_card_view).performClick();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.card_listview_container).getVisibility());
        ListView cards = picker.findViewById(R.id.card_listview);
        // The card list has header views, so its adapter is a HeaderViewListAdapter. CardAdapter
        // is unwrapped from it to count only the cards.
        CardAdapter adapter = (CardAdapter) ((HeaderViewListAdapter) cards.getAdapter()).getWrappedAdapter();
        assertEquals(2, adapter.getCount());
        assertTrue(texts(adapter.getView(1, null, cards)).contains("Expired"));
        // The expired second card is listed but disabled, so it cannot be picked.
        assertFalse(adapter.isEnabled(1));
        // The click is sent without a row view, and picking the card closes the list again.
        cards.performItemClick(null, 0, adapter.getItemId(0));
        assertEquals(View.GONE, picker.findViewById(R.id.card_listview_container).getVisibility());
        assertEquals("Juan P Dela Cruz", shown(picker, R.id.name_on_card));
        assertEquals(JUAN_CARD, shown(picker, R.id.card_number).replace(" ", "").replace("-", ""));

        // Points and the last transactions and transfers, as the server has them.
        assertEquals(server.card(JUAN_CARD).balance.intValue(), Integer.parseInt(shown(points, R.id.smac_balance).replace(",", "")));
        assertEquals("12,500", shown(points, R.id.smac_balance));
        assertEquals("Jan 2030", shown(points, R.id.tv_card_valid_thru));
        // Row 0 is a spending and row 1 an earning. Each puts its points in a different view, as
        // the two checks that follow show.
        View spent = history.getAdapter().getView(0, null, history), earned = history.getAdapter().getView(1, null, history);
        assertEquals(List.of("SM Megamall", "December 14, 2026", "500"), texts(spent));
        assertEquals("500", shown(spent, R.id.points_transfer_amount));
        assertEquals(List.of("SM Mall of Asia", "December 12, 2026", "210"), texts(earned));
        assertEquals("210", shown(earned, R.id.points_transfer_earned));
        assertTrue(texts(transfers.getAdapter().getView(0, null, transfers)).containsAll(List.of("Juan", "November 18, 2026", "1000 Points", JUAN_CARD)));
        assertEquals(View.GONE, points.findViewById(R.id.no_trans_found).getVisibility());

        // Each shortcut opens what it names.
        points.findViewById(R.id.login_to_website).performClick();
        // The web login address is built from the server's base URL, so it follows the port the
        // server runs on.
        assertEquals(server.baseUrl() + "/site/login", started(WebContentActivity.class).getDataString());
        points.findViewById(R.id.faq_button).performClick();
        started(FaqActivity.class);
        points.findViewById(R.id.manage_card).performClick();
        started(CardsActivity.class);
        points.findViewById(R.id.transfer_points).performClick();
        // The two card activities each read the card number under their own extra key.
        assertEquals(JUAN_CARD, started(PointsTransferActivity.class).getStringExtra("sm.extra.CARD_NUMBER"));
        points.findViewById(R.id.block_card_button).performClick();
        assertEquals(JUAN_CARD, started(CardBlockActivity.class).getStringExtra("smac.extra.CARD_NUMBER"));
        points.findViewById(R.id.btn_myperks).performClick();
        MyAccountPerks perks = (MyAccountPerks) main.getCurrentFragment();
        // The perks list is ready only once its child fragment exists and its ListView has an
        // adapter.
        waitFor("the redeemed perks", () -> perks.getChildFragmentManager().findFragmentById(R.id.child_container) != null
                && ((ListView) perks.getChildFragmentManager().findFragmentById(R.id.child_container).requireView()).getAdapter() != null);
        main.onBackPressed();
        // Back and then idle lets the fragment transaction finish, so the same points view can be
        // tapped again.
        idle();
        points.findViewById(R.id.btn_update_profile).performClick();
        assertTrue(main.getCurrentFragment() instanceof UpdateProfileFragment);
    }

    @Test
    public void updatesTheProfileThroughTheCheckpoint() {
        View form = openUpdateProfile(JUAN, "Secret123");
        assertEquals(List.of("Juan", "P", "Dela Cruz", JUAN, "9171234567"), List.of(shown(form, R.id.first_name),
                shown(form, R.id.middle_name), shown(form, R.id.last_name), shown(form, R.id.email_address), shown(form, R.id.mob)));
        // (City and barangay are written into their spinners only if those have been filled before MEMDATA answers.)
        assertEquals(List.of("Metro Manila", "Married", "Engineer"), List.of(shown(form, R.id.province_spinner),
                shown(form, R.id.civil_status_spinner), shown(form, R.id.occupation_spinner)));
        // Month, day and year are joined with dashes, the same form the server stores in birthDate
        // further down.
        assertEquals("03-15-1985", shown(form, R.id.month_input) + "-" + shown(form, R.id.day_of_month_input) + "-" + shown(form, R.id.year_input));

        type(form, R.id.first_name, "Juanito");
        type(form, R.id.last_name, "Dela Peña");   // a name with ñ reaches the server as typed
        type(form, R.id.mob, "9189876543");
        // Province, city and barangay are picked in that order. Each waits until its label is
        // offered, and pick fails on a timeout otherwise.
        pick(form, R.id.province_spinner, "Metro Manila");
        pick(form, R.id.city_spinner, "Makati");
        pick(form, R.id.brgy_spinner, "Poblacion");
        form.findViewById(R.id.btn_submit).performClick();
        // The checkpoint is passed with the mobile number on record, not the new one typed into
        // the form.
        passCheckpoint(main, "9171234567");

        waitFor("the success dialog", () -> dialogWith("You have successfully updated your profile") != null);
        // The dialog is looked up again after the wait because the condition only tested that it
        // exists.
        Dialog done = dialogWith("You have successfully updated your profile");
        Store.Member juan = server.member(JUAN);
        // The form showed civil status as "Married", but the server stores it as "2". The order of
        // the list follows the Member fields read below.
        assertEquals(List.of("Juanito", "Dela Peña", "9189876543", "Poblacion", "Makati", "Metro Manila", "03-15-1985", "Engineer", "2"),
                List.of(juan.firstName, juan.lastName, juan.mobile, juan.address2, juan.address3, juan.address4, juan.birthDate,
                        juan.occupation, juan.civilStatus));
        // The notice mail greets the member by the new first name, which shows it was sent after
        // the update.
        assertTrue(awaitMail(JUAN, "Your SMAC profile was updated").body.startsWith("Hi Juanito,"));
        done.findViewById(R.id.dismiss_button).performClick();
        idle();
        // Dismissing the success dialog leaves the settings screen on top.
        assertTrue(main.getCurrentFragment() instanceof SettingsActivity.SettingsFragment);
    }

    @Test
    public void checksTheFirstNameAndTheMobileNumber() {
        View form = openUpdateProfile(JUAN, "Secret123");
        type(form, R.id.first_name, "");
        type(form, R.id.mob, "12345");
        form.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals("First name is required.", errorOf(form.findViewById(R.id.first_name)));
        assertEquals("Enter a valid mobile number.", shown(form, R.id.mobile_input_error));
        // No activity started means the invalid form never reached the checkpoint.
        assertNull(shadowOf(main).getNextStartedActivity());

        type(form, R.id.mob, "");
        form.findViewById(R.id.btn_submit).performClick();
        // An empty mobile number gets its own message, different from the one for an invalid
        // number.
        assertEquals("Mobile Number is required.", shown(form, R.id.mobile_input_error));
        // The stored first name is unchanged, so no rejected submit reached the server.
        assertEquals("Juan", server.member(JUAN).firstName);
    }

    /** The card shown is expired, then the co-brand cards (BDO 888051, China Bank 888052) are picked: no editing. */
    @Test
    public void refusesEditsForAnExpiredCardAndTheCoBrandCards() {
        // The member's card list is changed while holding the store's lock, since the server reads
        // the same objects.
        synchronized (server.store()) {
            Store.Member juan = server.member(JUAN);
            // The swap relies on the expired card being second, as the Account tab test shows.
            Collections.swap(juan.cards, 0, 1);   // the expired card comes first
            juan.cards.add(coBrandCard(juan, "8880519911112222"));
            juan.cards.add(coBrandCard(juan, "8880520011112222"));
        }
        View form = openUpdateProfile(JUAN, "Secret123");
        assertEquals("Oops! This SMAC is expired.", shown(form, R.id.headline_err));
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());
        assertFalse(form.findViewById(R.id.first_name).isEnabled());

        // Picking a co-brand card swaps the notice under the headline, and the submit button stays
        // disabled.
        pick(form, R.id.account_card_spinner, "8880519911112222");
        waitFor("the BDO notice", () -> shown(form, R.id.headline_err).equals("Oops! This is a BDO MC-SMAC."));
        assertTrue(shown(form, R.id.sub_headline_err).contains("bit.ly/BDOupdate"));
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());

        pick(form, R.id.account_card_spinner, "8880520011112222");
        waitFor("the China Bank notice", () -> shown(form, R.id.headline_err).equals("Oops! This is a China Bank-SMAC."));
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.error_with_card_layout).getVisibility());
    }

    @Test
    public void refusesEditsForABlockedCardAndOffersContactUs() {
        synchronized (server.store()) {
            // Reversing puts this member's blocked card first, so the form opens on it.
            Collections.reverse(server.member("pedro@example.com").cards);   // the blocked card comes first
        }
        View form = openUpdateProfile("pedro@example.com", "Blocked1");
        assertEquals("Oops! This SMAC is blocked.", shown(form, R.id.headline_err));
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());
        assertFalse(form.findViewById(R.id.mob).isEnabled());
        form.findViewById(R.id.contact_us).performClick();
        started(ContactUsActivity.class);
    }

    private static Store.Card coBrandCard(Store.Member holder, String number) {
        // The card gets only a number, a name, a member-since date, an expiry and its holder.
        Store.Card c = new Store.Card();
        c.number = number;
        c.nameOnCard = "JUAN P DELA CRUZ";
        c.memberSince = "2020-01-20";
        c.expiry = "2030-01-31";
        c.holder = holder;
        return c;
    }
}
