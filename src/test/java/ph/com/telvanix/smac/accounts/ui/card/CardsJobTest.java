/*
 * Job tests for the card list screen: they read its rows, open a card's details dialog and add a
 * card through the toolbar menu against the server fixture. openCards signs a member in and waits
 * for the list; rows turns each adapter row into one string so a single contains() can check
 * several fields. addCard fills the add form and submits it, and the test returns its result to
 * the list so that the list reloads. Ownership is checked on the server, so a refused card must
 * leave the add screen open and the server card unlinked.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.AppController;

/** The member's cards, a card's details, and adding a card from the menu (ACVAL, then AC). */
public class CardsJobTest extends AccountJobsTestBase {
    private static final String JUAN = "juan@example.com";

    /** Signs Juan in and taps Manage cards on the Account tab. */
    private CardsActivity openCards() {
        signedIn(JUAN, "Secret123");
        main.findViewById(ph.com.telvanix.sm.smac.R.id.tab_account).performClick();
        waitFor("the Account tab", () -> main.findViewById(ph.com.telvanix.sm.smac.R.id.manage_card) != null);
        main.findViewById(ph.com.telvanix.sm.smac.R.id.manage_card).performClick();
        CardsActivity cards = awaitNext(main, CardsActivity.class);
        // The list is filled after the screen opens; rows() would see an empty adapter without
        // this wait.
        waitFor("the card list", () -> list(cards).getAdapter().getCount() > 0);
        return cards;
    }

    private static ListView list(CardsActivity cards) {
        return view(cards, R.id.list_cards);
    }

    private static List<String> rows(CardsActivity cards) {
        ListView list = list(cards);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }

    /** Fills in the add-card form opened from the menu and sends it. */
    private CardAddActivity addCard(CardsActivity cards, String number, String name) {
        Toolbar toolbar = view(cards, R.id.toolbar);
        // The toolbar menu is inflated after the screen is created, so the item is waited for
        // before it is triggered.
        waitFor("the add-card menu item", () -> toolbar.getMenu().findItem(R.id.action_add_card) != null);
        // performIdentifierAction runs the item as if it were tapped in the menu.
        toolbar.getMenu().performIdentifierAction(R.id.action_add_card, 0);
        CardAddActivity add = awaitNext(cards, CardAddActivity.class);
        ((TextView) view(add, R.id.input_card_number)).setText(number);
        ((TextView) view(add, R.id.input_card_name)).setText(name);
        view(add, R.id.btn_action).performClick();
        return add;
    }

    @Test
    public void listsCardsShowsDetailsAndAddsACard() {
        CardsActivity cards = openCards();
        List<String> rows = rows(cards);
        assertEquals(2, rows.size());
        // Rows show the number in dash-separated groups of four, unlike the plain 16 digits the
        // add form takes, and the second card carries an Expired label.
        assertTrue(rows.get(0), rows.get(0).contains("8880-1234-5678-9012"));
        assertTrue(rows.get(1), rows.get(1).contains("8880-1234-0000-1111") && rows.get(1).contains("Expired"));

        shadowOf(list(cards)).performItemClick(0);
        Dialog details = awaitDialog(cards);
        String shown = text(details);
        assertTrue(shown, shown.contains("Juan P Dela Cruz") && shown.contains("8880-1234-5678-9012")
                && shown.contains("Jan 2030") && shown.contains("Jan 2015"));
        details.findViewById(android.R.id.closeButton).performClick();
        // The list is let settle after the dialog closes so the add flow starts on an idle screen.
        idle();

        CardAddActivity add = addCard(cards, "8880123477778888", "Juan P Dela Cruz");
        // The add screen finishing is the sign that the server accepted the card.
        waitFor("the card added", add::isFinishing);
        // assertSame checks that the card's holder is the very member object in the server store,
        // not only an equal one.
        assertSame(server.member(JUAN), server.card("8880123477778888").holder);
        // Handing the add screen's result to the list makes it reload, taking the count from 2 to
        // 3.
        returnResult(add, cards);
        waitFor("the list reloaded", () -> list(cards).getAdapter().getCount() == 3);
        assertTrue(rows(cards).get(2).contains("8880-1234-7777-8888"));
        // The signed-in account's own card list grows to 3 as well, so the reload also refreshes
        // the account held by AppController.
        assertEquals(3, AppController.getAccountManager().getLoggedInAccount().getCards().size());
    }

    @Test
    public void someoneElsesCardIsRefused() {
        CardsActivity cards = openCards();
        // Jose Rizal's card, under his own name: the ownership check (ACVAL) fails on the birth date.
        CardAddActivity add = addCard(cards, "8880111122223333", "Jose P Rizal");
        Dialog error = awaitDialog(add);
        assertTrue(text(error), text(error).contains("The birthdate you entered does not match our records."));
        // The add screen stays open and the server card still has no holder e-mail, so a refused
        // ownership check links nothing.
        assertTrue(!add.isFinishing() && server.card("8880111122223333").holder.email == null);
    }
}
