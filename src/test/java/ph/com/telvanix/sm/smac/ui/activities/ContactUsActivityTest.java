/*
 * Drives the contact screen in Robolectric, reaching it each time through the navigation drawer.
 * One test sends a message as a member and checks the fake server's outbox. Another shows that the
 * form's checks stop a guest's send. The last opens the hotline page and dials. Sign-in, guest
 * entry, drawer, wait and dialog helpers are inherited from ShellJobTestBase, and server.outbox()
 * is the list of Store.Mail entries the server has received.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.server.Store;

/** The contact form from the drawer, its checks, the message in the server's outbox, and the hotline page. */
public class ContactUsActivityTest extends ShellJobTestBase {

    @Test
    public void memberSendsMessageToSupport() {
        MainActivity main = signIn("juan@example.com", "Secret123");
        // The drawer is opened only after the logged-in account exists, because the next
        // assertions expect the form's name and e-mail fields to be filled from that account.
        waitFor("the member's account", () -> AppController.getAccountManager().getLoggedInAccount() != null);
        drawer(main, R.id.nav_contact_us);
        ContactUsActivity contact = next(main, ContactUsActivity.class);

        // name and e-mail come from the signed-in account
        assertEquals("Juan", ((EditText) contact.findViewById(R.id.input_name)).getText().toString());
        assertEquals("juan@example.com", ((EditText) contact.findViewById(R.id.input_email)).getText().toString());
        ((Spinner) contact.findViewById(R.id.selector_subject)).setSelection(2);
        ((EditText) contact.findViewById(R.id.input_message)).setText("My points from Dec 12 are missing.");
        // The send finishes later than the click, so the next line waits for the confirmation
        // dialog before checking its message or the outbox.
        contact.findViewById(com.mci.mysmac.sm.R.id.btn_submit).performClick();

        waitFor("the confirmation", () -> dialogMessage(contact.getSupportFragmentManager()) != null);
        assertEquals(contact.getString(R.string.msg_submitted), dialogMessage(contact.getSupportFragmentManager()));
        // The sent mail is taken as the last outbox entry, so earlier mail in the same server
        // cannot match by accident. Spinner position 2 arrives as the subject text "Points and
        // rewards", not as an index.
        Store.Mail mail = server.outbox().get(server.outbox().size() - 1);
        assertEquals("support@rewards.example", mail.to);
        assertEquals("juan@example.com", mail.from);
        assertEquals("Points and rewards", mail.subject);
        assertEquals("My points from Dec 12 are missing.", mail.body);
        assertEquals("Android", mail.platform);
    }

    @Test
    public void formChecksStopTheSend() {
        // As a guest the name field is never filled in this test, which is what makes the second
        // submit report a name error.
        MainActivity main = enterAsGuest();
        drawer(main, R.id.nav_contact_us);
        ContactUsActivity contact = next(main, ContactUsActivity.class);
        View submit = contact.findViewById(com.mci.mysmac.sm.R.id.btn_submit);
        EditText name = contact.findViewById(R.id.input_name), email = contact.findViewById(R.id.input_email);

        // With no subject chosen, the first submit reports through a dialog, whose message must be
        // the subject-required string.
        submit.performClick();
        waitFor("the subject error", () -> dialogMessage(contact.getSupportFragmentManager()) != null);
        assertEquals(contact.getString(R.string.error_subject_required), dialogMessage(contact.getSupportFragmentManager()));

        ((Spinner) contact.findViewById(R.id.selector_subject)).setSelection(1);
        // The address has no @ sign, so the e-mail check fails while subject and message are now
        // valid.
        email.setText("juan.example.com");
        ((EditText) contact.findViewById(R.id.input_message)).setText("Hello");
        submit.performClick();
        // Name and e-mail failures appear as field errors, not as a dialog. String.valueOf turns a
        // missing (null) error into "null", so the comparison fails cleanly instead of throwing.
        assertEquals(contact.getString(R.string.error_name_required), String.valueOf(errorOf(name)));
        assertEquals(contact.getString(R.string.error_email_invalid), String.valueOf(errorOf(email)));
        // The message field has text, so it must carry no error.
        assertNull(errorOf(contact.findViewById(R.id.input_message)));
        // The condition holds at once, so this wait ends on its first check. The outbox must still
        // be empty because both submits were stopped.
        waitFor("any call", () -> true);
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void hotlinePageDialsTheFirstNumber() {
        MainActivity main = enterAsGuest();
        drawer(main, R.id.nav_contact_us);
        ContactUsActivity contact = next(main, ContactUsActivity.class);
        View page = contact.findViewById(R.id.page_hotline);

        ((Toolbar) contact.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_hotline).getActionView().performClick();
        assertEquals(View.VISIBLE, page.getVisibility());
        ViewGroup hotlines = page.findViewById(R.id.hotlines);
        TextView twoNumbers = null;
        // Each row's text has its numbers on the second line. The loop keeps the last row whose
        // number line contains a slash, which is a row listing more than one number.
        for (int i = 0; i < hotlines.getChildCount(); i++)
            if (((TextView) hotlines.getChildAt(i)).getText().toString().split("\n")[1].contains("/"))
                twoNumbers = (TextView) hotlines.getChildAt(i);
        twoNumbers.performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        String numbers = twoNumbers.getText().toString().split("\n")[1];
        // Only the part before the first slash is dialled. For a number line "8888/7777", the
        // expected data is "tel:8888".
        assertEquals("tel:" + numbers.substring(0, numbers.indexOf('/')), dial.getDataString());

        // Back with the hotline page open only hides the page. The activity must not finish, which
        // the last two checks confirm.
        contact.onBackPressed();
        waitFor("the page to close", () -> page.getVisibility() != View.VISIBLE);
        assertFalse(contact.isFinishing());
    }
}
