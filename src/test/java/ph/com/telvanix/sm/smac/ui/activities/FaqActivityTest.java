/*
 * Checks the FAQ as a guest in Robolectric: the topic list, one topic's question-and-answer page,
 * and the live search that swaps the list for results or a no-results row. A ListView's child
 * views, unlike its adapter items, exist only after layout, so the waits pair frame() from the
 * base class with row or text checks. The taller h800dp screen lets enough rows be laid out for
 * openFaq's wait for more than five children.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import ph.com.telvanix.sm.smac.R;

/** The FAQ from the drawer: its topics, a topic's questions and answers, and the live search. */
@Config(qualifiers = "h800dp")
public class FaqActivityTest extends ShellJobTestBase {

    @Test
    public void topicsListedAndATopicsAnswersShown() {
        FaqActivity faq = openFaq();
        // A guest is greeted by the word "Guest" in the header text.
        assertEquals("Hi, Guest! How can we help you?", ((TextView) faq.findViewById(R.id.greeting)).getText().toString());
        ListView master = faq.findViewById(R.id.master);
        // containsAll is used because the list also holds rows other than the four topics.
        assertTrue(texts(master).containsAll(Arrays.asList("Points and rewards", "My card", "Perks", "Account and security")));

        View row = viewWithText(master, "My card");
        int position = master.getPositionForView(row);
        // The click passes the row's real position and id, so the list's item-click listener gets
        // the same values a tap would.
        master.performItemClick(row, position, master.getItemIdAtPosition(position));
        FaqTopicActivity topic = next(faq, FaqTopicActivity.class);
        ListView detail = topic.findViewById(R.id.detail);
        // The adapter count confirms the topic has two questions. The child count then confirms
        // both rows are laid out before their texts are read.
        waitFor("the topic's questions", () -> detail.getAdapter().getCount() == 2);
        waitFor("the rows", () -> frame() && detail.getChildCount() == 2);
        // Texts are read from the whole window, so the topic title shown outside the list counts
        // too.
        List<String> shown = texts(topic.getWindow().getDecorView());
        assertTrue(shown.contains("My card"));
        assertTrue(shown.contains("What do I do if I lose my card?"));
        assertTrue(shown.contains("Block it at once from Settings, Block Card, then visit any SMAC booth for a replacement."));
    }

    @Test
    public void liveSearchFindsOrSaysNone() {
        FaqActivity faq = openFaq();
        ListView master = faq.findViewById(R.id.master);
        EditText search = faq.findViewById(R.id.input_search);

        // Typing alone starts the search, with no submit step, so each setText is followed by a
        // wait for the list to change.
        search.setText("expire");
        waitFor("the results", () -> frame() && texts(master).contains("2 results"));
        assertTrue(texts(master).containsAll(Arrays.asList("Search results for \"expire\"",
                "When do my points expire?", "How do I renew an expired card?")));

        search.setText("lottery");   // the server answers 404
        waitFor("no results", () -> frame() && texts(master).contains("No results found"));
        // A failed lookup leaves exactly two rows, the header and the no-results row, so the whole
        // list is compared.
        assertEquals(Arrays.asList("Search results for \"lottery\"", "No results found"), texts(master));

        // Clearing the box brings back the topic list, whose first row is the "All topics" header.
        search.setText("");
        waitFor("all topics", () -> frame() && texts(master).contains("My card"));
        assertEquals("All topics", texts(master).get(0));
        search.setText("lottery");   // straight from the topic list
        waitFor("no results", () -> frame() && texts(master).contains("No results found"));
        assertEquals(Arrays.asList("Search results for \"lottery\"", "No results found"), texts(master));
        // A search after a no-results answer must show results again, so the earlier answer does
        // not persist.
        search.setText("expire");
        waitFor("the results again", () -> frame() && texts(master).contains("2 results"));

        // the "Contact us" link under the list
        TextView link = faq.findViewById(R.id.link_contact_us);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        assertEquals(ContactUsActivity.class.getName(), shadowOf(faq).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Shared entry for both tests: enter as guest, open Help from the drawer, then wait until more
     * than five topic rows are laid out so their texts can be read.
     */
    private FaqActivity openFaq() {
        MainActivity main = enterAsGuest();
        drawer(main, R.id.nav_help);
        FaqActivity faq = next(main, FaqActivity.class);
        ListView master = faq.findViewById(R.id.master);
        waitFor("the topics", () -> frame() && master.getChildCount() > 5);
        return faq;
    }
}
