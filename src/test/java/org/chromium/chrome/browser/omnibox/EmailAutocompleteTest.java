/*
 * Tests inline completion of the e-mail domain, both in the contact form and on a bare
 * AutocompleteInput. Keys go in through the field's own InputConnection, so each committed key
 * replaces the current selection, as a soft keyboard does. shown() then prints the selected part
 * between bars, so one string captures both the typed text and the offered completion. The first
 * test follows an address from the completion being accepted to the mail the server receives. The
 * second checks which completion a watcher offers for given keys.
 */
package org.chromium.chrome.browser.omnibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ph.com.telvanix.sm.smac.AppTestBase;
import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.ui.activities.ContactUsActivity;
import ph.com.telvanix.smac.server.Store;

/** Inline completion of the e-mail domain in the app's e-mail fields. */
public class EmailAutocompleteTest extends AppTestBase {

    /** Types as a soft keyboard does: each key replaces the selection (a shown completion included). */
    private static InputConnection type(EditText field, String keys) {
        // commitText replaces the selection, so a key typed over a shown completion drops it.
        // Typing "bob@gm" one key at a time therefore leaves only the completion offered after the
        // last key.
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        for (char key : keys.toCharArray()) keyboard.commitText(String.valueOf(key), 1);
        return keyboard;
    }

    /** The text shown, with the part shown selected (the offered completion) in |bars|. */
    private static String shown(EditText field) {
        String text = field.getText().toString();
        int start = field.getSelectionStart(), end = field.getSelectionEnd();
        return start == end ? text : text.substring(0, start) + "|" + text.substring(start, end) + "|" + text.substring(end);
    }

    @Test
    public void contactFormCompletesAndSendsTheAddress() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        EditText email = contact.findViewById(R.id.input_email);
        email.requestFocus();

        // The connection is kept because the editor action below must go through the same keyboard
        // that typed.
        InputConnection keyboard = type(email, "bob@gm");
        assertEquals("bob@gm|ail.com|", shown(email));
        keyboard.performEditorAction(EditorInfo.IME_ACTION_NEXT);   // accepting commits it
        assertEquals("bob@gmail.com", shown(email));
        assertNull(email.getError());

        email.requestFocus();
        // Selecting all first lets the first key replace the whole committed address instead of
        // appending to it.
        email.selectAll();
        type(email, "ann@ho");
        assertEquals("ann@ho|tmail.com|", shown(email));
        // Moving the cursor collapses the selection, and that alone commits the completion.
        email.setSelection(email.length());                          // a tap at the end commits it too
        assertEquals("ann@hotmail.com", shown(email));

        ((EditText) contact.findViewById(R.id.input_name)).setText("Ann");
        ((Spinner) contact.findViewById(R.id.selector_subject)).setSelection(1);
        ((EditText) contact.findViewById(R.id.input_message)).setText("Hello");
        contact.findViewById(com.mci.mysmac.sm.R.id.btn_submit).performClick();
        // The server is started fresh for each test, so the first mail in its outbox is the one
        // this form sent.
        waitFor("the message to support", () -> !server.outbox().isEmpty());
        Store.Mail mail = server.outbox().get(0);
        assertEquals("ann@hotmail.com", mail.from);
    }

    @Test
    public void completionRules() {
        EmailAutocompleter domains = EmailAutocompleter.getDefaultInstance();
        // Each call builds a new field, so no completion or selection carries over between these
        // assertions.
        assertEquals("ann@yahoo.com", complete(domains, "ann@yahoo.com"));      // an exact domain: nothing offered
        assertEquals("ann@yahoo.com.|ph|", complete(domains, "ann@yahoo.com.")); // ... but a longer one still is
        assertEquals("bob@school.|com|", complete(domains, "bob@school."));     // an unknown domain: its TLD
        assertEquals("bob@school.e|du|", complete(domains, "bob@school.e"));
        assertEquals("bob@school.org", complete(domains, "bob@school.org"));
        assertEquals("bob@school.xyz", complete(domains, "bob@school.xyz"));
        // Only the domain is matched case-insensitively and replaced in lower case, while "Bob"
        // keeps its capital.
        assertEquals("Bob@gm|ail.com|", complete(domains, "Bob@GM"));            // domain lower-cased, name kept
        assertEquals("bob@", complete(domains, "bob@"));

        // A plain Autocompleter offers its words as completions of the typed prefix. An exact word
        // or an unmatched prefix gets nothing.
        Autocompleter words = new Autocompleter("google", "gmail");
        assertEquals("go|ogle|", complete(words, "go"));
        assertEquals("gmail", complete(words, "gmail"));
        assertEquals("h", complete(words, "h"));
    }

    private static String complete(AutocompleteInput.AutocompleteWatcher watcher, String keys) {
        // The field is created on the application context with no activity, and only the given
        // watcher is attached.
        AutocompleteInput field = new AutocompleteInput(RuntimeEnvironment.getApplication());
        field.addAutocompleteListener(watcher);
        type(field, keys);
        return shown(field);
    }
}
