/*
 * Job tests for moving points between members' cards, run against the server fixture. openTransfer
 * signs one member in, opens PointsTransferActivity and stores it in the transfer field, which
 * field, fill and awaitError all read, so it must run first. fill types all three inputs and taps
 * Transfer; the tests then check the inline errors set on the form, the next started activity and
 * the card balances on the server. Form rules show their errors right after the tap, while server
 * answers are waited for with awaitError.
 */
package ph.com.telvanix.smac.accounts.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.math.BigDecimal;

import ph.com.telvanix.smac.accounts.AccountJobsTestBase;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.server.Store;

/** Moving points to another member's card (PTCHKR, checkpoint, PT), its e-mail and dialog, and the errors on the form. */
public class PointsTransferJobTest extends AccountJobsTestBase {
    /**
     * The source card and a destination card owned by another member.
     */
    private static final String JUAN_CARD = "8880123456789012", MARIA_CARD = "8880987654321098";
    private static final String MOBILE = "9171234567";

    /**
     * Set by openTransfer and read by every other helper; it is null until openTransfer has run.
     */
    private PointsTransferActivity transfer;

    /** Signs Juan in and taps Transfer points on the Account tab. */
    private void openTransfer() {
        signedIn("juan@example.com", "Secret123");
        main.findViewById(ph.com.telvanix.sm.smac.R.id.tab_account).performClick();
        waitFor("the Account tab", () -> main.findViewById(ph.com.telvanix.sm.smac.R.id.transfer_points) != null);
        main.findViewById(ph.com.telvanix.sm.smac.R.id.transfer_points).performClick();
        transfer = awaitNext(main, PointsTransferActivity.class);
        Spinner source = view(transfer, R.id.selector_source_card);
        waitFor("the source cards", () -> source.getAdapter().getCount() > 0);
        idle();
        // The source spinner starts on the signed-in member's own card, which the balance checks
        // below depend on.
        assertEquals(JUAN_CARD, ((Card) source.getSelectedItem()).getNumber());
    }

    private TextView field(int id) {
        return view(transfer, id);
    }

    private void fill(String name, String number, String amount) {
        field(R.id.input_card_name).setText(name);
        field(R.id.input_card_number).setText(number);
        field(R.id.input_amount).setText(amount);
        // Each call overwrites all three inputs before tapping, so a later fill replaces earlier
        // text rather than adding to it.
        view(transfer, R.id.btn_transfer).performClick();
    }

    private void awaitError(int id, String error) {
        // error.equals is called on the expected text, so a still-null error simply keeps the wait
        // going.
        waitFor(error, () -> error.equals(errorOf(field(id))));
    }

    @Test
    public void transfersPointsToAnotherCard() {
        openTransfer();
        fill("Maria Clara L Santos", MARIA_CARD, "1000");
        // After the tap the amount reads with a thousands separator: 1000 becomes 1,000.
        assertEquals("1,000", field(R.id.input_amount).getText().toString());
        passCheckpoint(transfer, MOBILE);

        Dialog done = awaitDialog(transfer);
        assertTrue(text(done), text(done).contains("1000 points were transferred to Maria Clara L Santos"));
        // Worked numbers: the source card goes from 12,500 to 12,500 - 1,000 = 11,500, and the
        // destination from 250,000 to 251,000.
        assertEquals(new BigDecimal(11500), server.card(JUAN_CARD).balance);
        assertEquals(new BigDecimal(251000), server.card(MARIA_CARD).balance);
        Store.Mail mail = awaitMail("juan@example.com", "Points transfer confirmation");
        assertTrue(mail.body, mail.body.contains("you transferred 1000 points from your SM Advantage card " + JUAN_CARD)
                && mail.body.contains("to Maria Clara L Santos"));
    }

    @Test
    public void formRulesHoldTheTransferBack() {
        openTransfer();
        fill("", "", "");
        assertEquals("Please enter the name on the card.", errorOf(field(R.id.input_card_name)));
        assertEquals("Please enter the card number.", errorOf(field(R.id.input_card_number)));
        // With all three inputs empty, each one gets its own error on the same tap.
        assertEquals("Please enter the points to transfer.", errorOf(field(R.id.input_amount)));

        // "8880 9876" has only 8 digits and 99 is one short of the 100-point minimum; the name is
        // now filled in, so its error is cleared.
        fill("Maria Clara L Santos", "8880 9876", "99");
        assertNull(errorOf(field(R.id.input_card_name)));
        assertEquals("Please enter a valid 16-digit card number.", errorOf(field(R.id.input_card_number)));
        assertEquals("You must transfer at least 100 points.", errorOf(field(R.id.input_amount)));

        // Transferring to the source card itself is refused, and 12,501 is one point more than the
        // 12,500 balance.
        fill("Juan P Dela Cruz", JUAN_CARD, "12501");   // own card; balance 12,500
        assertEquals("Choose a card other than the one you transfer from.", errorOf(field(R.id.input_card_number)));
        assertEquals("You do not have enough points for this transfer.", errorOf(field(R.id.input_amount)));

        idle();
        // No started activity means the checkpoint never opened, and the balance stays at 12,500.
        assertNull(shadowOf(transfer).peekNextStartedActivity());
        assertEquals(new BigDecimal(12500), server.card(JUAN_CARD).balance);
    }

    @Test
    public void destinationAndAmountErrorsFromTheServer() {
        openTransfer();
        String notFound = "We could not find the destination card.";
        fill("Nobody", "8880000000000001", "500");                     // PTCHKR: SMACAPI-2031
        awaitError(R.id.input_card_name, notFound);
        // A card the server cannot find marks both the name and the number input with the same
        // error.
        assertEquals(notFound, errorOf(field(R.id.input_card_number)));

        fill("Pedro S Penduko", "8880555566667777", "500");             // a blocked card: SMACAPI-2033
        awaitError(R.id.input_card_number, "Points cannot be transferred to this card.");

        String mismatch = "The name on the card does not match the card number.";
        fill("Jose Rizal", MARIA_CARD, "500");                          // PTCHKR names MARIA CLARA L SANTOS
        awaitError(R.id.input_card_name, mismatch);
        // On a name mismatch the error goes on both inputs, and no checkpoint is started.
        assertEquals(mismatch, errorOf(field(R.id.input_card_number)));
        assertNull(shadowOf(transfer).peekNextStartedActivity());

        // The name is typed in lower case here and still passes the server's name check.
        fill("maria clara l santos", MARIA_CARD, "500");
        // The balance is lowered to 300 only after the form has passed, so the 500-point request
        // is refused by the final transfer call after the checkpoint.
        synchronized (server.store()) {
            server.card(JUAN_CARD).balance = new BigDecimal(300);      // spent meanwhile: PT answers SMACAPI-2028
        }
        passCheckpoint(transfer, MOBILE);
        awaitError(R.id.input_amount, "You do not have enough points for this transfer.");
        // The destination still holds its starting 250,000, so a refused transfer moves nothing.
        assertEquals(new BigDecimal(250000), server.card(MARIA_CARD).balance);
    }
}
