/*
 * Tests of the error texts loaded at start and of e-mail notices built from templates. The first
 * test polls BaseActivity.getErrorText until the server's text for a code arrives. It then drives
 * the mobile one-time-code screen through resends up to the limit and looks for that text in any
 * window the screen added. The second test calls EmailNotificationSender directly and reads the
 * mail from the test server's outbox through awaitMail.
 */
package ph.com.telvanix.smac.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.math.BigDecimal;
import java.util.Date;

import ph.com.telvanix.smac.accounts.ui.security.CheckpointExtras;
import ph.com.telvanix.smac.accounts.ui.security.MobileOtpActivity;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.ui.BaseActivity;
import ph.com.telvanix.smac.server.Store;

/** Error texts loaded at start by the WorkManager worker (ErrorMapperLoader) and shown by the screens; e-mail notices from templates. */
public class ErrorTextsAndNoticesJobTest extends AccountJobsTestBase {

    @Test
    public void errorTextsFromTheServerAreShown() {
        // MainApplication's start (AppController.onCreate) enqueued the worker; it runs through the app's worker factory.
        String usedUp = "You have used up your one-time PIN requests. Please try another way or call our hotline.";
        // getErrorText returns the second argument until the texts arrive, so the wait ends only
        // when the server's text replaces the default. A code the server does not know keeps the
        // default.
        waitFor("the error texts", () -> usedUp.contentEquals(BaseActivity.getErrorText("ERROR-400-07", "default")));
        assertEquals("default", BaseActivity.getErrorText("NO-SUCH-CODE", "default"));

        // The mobile code screen as the checkpoint opens it: after the last resend its button tells the server's text.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MobileOtpActivity.class)
                .putExtra(CheckpointExtras.CARD_NUMBER, "8880123456789012").putExtra(CheckpointExtras.MOBILE, "+639171234567")
                .putExtra(CheckpointExtras.PAGE_TITLE, "Verify your identity").putExtra(CheckpointExtras.PAGE_MESSAGE, "Enter the code")
                .putExtra(CheckpointExtras.SHOW_ANOTHER_WAY, true);
        // The screen is built straight from an intent carrying the checkpoint extras, without
        // passing through the checkpoint screen.
        MobileOtpActivity otp = Robolectric.buildActivity(MobileOtpActivity.class, intent).setup().get();
        TextView resend = view(otp, R.id.btn_resend_code);
        // Each round waits for the nth SMS, then lets 30 seconds of main clock pass before
        // clicking resend. The first SMS is sent when the screen opens and three clicks add three
        // more, so the fourth click is the one past the limit.
        for (int sent = 1; sent <= 4; sent++) {
            int n = sent;
            waitFor("SMS " + n, () -> server.sms().size() == n);
            waitSeconds(30);
            resend.performClick();
        }
        // The tooltip opens in a window of its own, outside the activity's view tree, so the views
        // of the shadow window manager are searched instead.
        ShadowWindowManagerImpl windows = Shadow.extract(otp.getWindowManager());
        waitFor("the tooltip", () -> windows.getViews().stream().anyMatch(v -> texts(v).contains(usedUp)));
        // Still four messages: the refused click showed the text and sent nothing.
        assertEquals(4, server.sms().size());
    }

    @Test
    public void noticesAreFilledFromTheirTemplates() {
        Context app = RuntimeEnvironment.getApplication();
        // The template below uses only the first name and the card number; the other builder
        // fields just complete the card.
        Card prestige = new Card.Builder().status(1).type(2).nameOnCard("MARIA CLARA L SANTOS").number("8880987654321098")
                .memberSince(new Date()).expiry(new Date()).amountSpent(BigDecimal.ONE).totalPointsEarned(BigDecimal.ONE)
                .currentPointsBalance(BigDecimal.TEN).firstName("Maria Clara").birthDate(new Date()).gender(2).build();
        EmailNotificationSender.sendPointsTransferredEmail(app, prestige, "Juan P Dela Cruz", "8880123456789012",
                new BigDecimal(2500), "maria@example.com");

        Store.Mail transfer = awaitMail("maria@example.com", "Points transfer confirmation");
        // Every word is fixed except the time stamp: a month name, a two-digit day, a four-digit
        // year and a 12-hour time with AM or PM.
        assertTrue(transfer.body, transfer.body.matches("Hi Maria Clara, you transferred 2500 points from your SM Prestige card"
                + " 8880987654321098 to Juan P Dela Cruz \\(8880123456789012\\) on [A-Z][a-z]+ \\d\\d, \\d{4} \\d\\d:\\d\\d [AP]M\\."));
    }
}
