/*
 * Robolectric job tests drive the card-blocking screen end to end against the server fixture from
 * AccountJobsTestBase. openBlockCard signs a member in, walks through the Account tab to
 * CardBlockActivity and waits for the card spinner to fill. block then taps Block, confirms,
 * passes the checkpoint and returns the dialog that follows. Assertions then read card status and
 * mail from the server fixture, so they can only run after block has returned.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Test;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.server.Store;

/** Blocking a lost card through the confirm dialog and the checkpoint (LC), the e-mail and the blocked dialog. */
public class CardBlockJobTest extends AccountJobsTestBase {

    /** Signs the member in and taps Block card on the Account tab. */
    private CardBlockActivity openBlockCard(String email, String password) {
        signedIn(email, password);
        main.findViewById(ph.com.telvanix.sm.smac.R.id.tab_account).performClick();
        // The button exists only once the Account tab has been built, and findViewById would give
        // null before that, so the click would fail.
        waitFor("the Account tab", () -> main.findViewById(ph.com.telvanix.sm.smac.R.id.block_card_button) != null);
        main.findViewById(ph.com.telvanix.sm.smac.R.id.block_card_button).performClick();
        CardBlockActivity block = awaitNext(main, CardBlockActivity.class);
        // The card list arrives after the screen opens, so both a set adapter and at least one
        // item are required; otherwise selected() would cast a missing item.
        waitFor("the card list", () -> selector(block).getAdapter() != null && selector(block).getAdapter().getCount() > 0);
        idle();
        return block;
    }

    private static Spinner selector(CardBlockActivity block) {
        return view(block, R.id.selector_card);
    }

    private static String selected(CardBlockActivity block) {
        // The spinner's items are Card objects, so the selected one is cast back to read its raw
        // 16-digit number.
        return ((Card) selector(block).getSelectedItem()).getNumber();
    }

    /** Block card, confirm, pass the checkpoint: the blocked dialog follows. */
    private Dialog block(CardBlockActivity block, String mobile) {
        // Block, confirm and checkpoint must run in this order; each step opens the next screen or
        // dialog.
        view(block, R.id.btn_block).performClick();
        Dialog confirm = awaitDialog(block);
        confirm.findViewById(R.id.btn_continue).performClick();
        passCheckpoint(block, mobile);
        // The confirm dialog is handed over as the one already seen, so the dialog returned is the
        // one shown after the checkpoint.
        return awaitDialog(block, confirm);
    }

    @Test
    public void blocksALostCard() {
        CardBlockActivity block = openBlockCard("juan@example.com", "Secret123");
        assertEquals("8880123456789012", selected(block));
        Dialog blocked = block(block, "9171234567");

        assertTrue(text(blocked), text(blocked).contains("blocked") && text(blocked).contains("juan@example.com"));
        // Status 3 is also what the second test writes for a card blocked meanwhile, so the server
        // now records this card as blocked.
        assertEquals(3, server.card("8880123456789012").status);
        Store.Mail mail = awaitMail("juan@example.com", "Your SMAC card is blocked");
        assertEquals("Hi Juan, your SMAC card 8880123456789012 has been blocked as requested.", mail.body);
    }

    @Test
    public void blockedCardsCannotBeChosenAndOneBlockedMeanwhileStillEndsBlocked() {
        CardBlockActivity block = openBlockCard("pedro@example.com", "Blocked1");
        Button button = view(block, R.id.btn_block);
        selector(block).setSelection(1);   // 8880555566667777, already blocked
        idle();
        assertEquals("8880555566667777", selected(block));
        // On an already blocked card the button is both disabled and relabelled, so it cannot send
        // that card again.
        assertFalse(button.isEnabled());
        assertEquals("Blocked", button.getText().toString());

        selector(block).setSelection(0);
        idle();
        assertTrue(button.isEnabled());
        // The card is changed under the store's lock because the server fixture reads the same
        // store while the screen talks to it.
        synchronized (server.store()) {
            server.card("8880555566668888").status = 3;   // blocked meanwhile (hotline): LC answers SMACAPI-1007
        }
        // The form still shows this card as blockable, so the request reaches the server; the test
        // expects the already-blocked answer to end in the same blocked dialog and e-mail as a
        // fresh block.
        Dialog blocked = block(block, "9172223333");
        assertTrue(text(blocked), text(blocked).contains("pedro@example.com"));
        awaitMail("pedro@example.com", "Your SMAC card is blocked");
    }
}
