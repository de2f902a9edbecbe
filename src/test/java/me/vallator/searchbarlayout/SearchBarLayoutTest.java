/*
 * Robolectric test of SearchBarLayout: builds it with a queryHint attribute around a Toolbar,
 * expands it, types and submits a query through an InputConnection, then collapses it. Along the
 * way it checks toolbar visibility, focus, the hint text, what the listener received and that the
 * query is cleared.
 */
package me.vallator.searchbarlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The README's example: a SearchBarLayout over a toolbar, expanded, a query typed and submitted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchBarLayoutTest {

    @Test
    public void readmeExample() {
        // The plain Application set in @Config keeps the activity free of any app-specific
        // start-up.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The README's layout: app:queryHint="Search stores", a Toolbar inside.
        SearchBarLayout searchBar = new SearchBarLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.queryHint, "Search stores").build());
        Toolbar toolbar = new Toolbar(activity);
        searchBar.addView(toolbar);
        activity.setContentView(searchBar);

        // typed collects every onQueryTextChange value and searched every submitted query.
        List<String> typed = new ArrayList<>(), searched = new ArrayList<>();
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searched.add(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                typed.add(newText);
                return true;
            }
        });
        searchBar.expandSearchView();
        // Idles the main looper for a second so delayed work started by expandSearchView finishes
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText query = searchBar.findViewById(R.id.search_src_text);
        assertTrue(searchBar.isSearchViewExpanded());
        // Expanding hides the toolbar as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        assertTrue(query.hasFocus());
        assertEquals("Search stores", String.valueOf(query.getHint()));

        InputConnection keyboard = query.onCreateInputConnection(new EditorInfo());
        // Committing one character at a time, as a keyboard would, fires a text change per key;
        // only the last value, "shoes", is checked.
        for (char key : "shoes".toCharArray()) keyboard.commitText(String.valueOf(key), 1);
        // The search action submits the query, and the listener should receive it exactly once.
        keyboard.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("shoes", typed.get(typed.size() - 1));
        assertEquals(List.of("shoes"), searched);

        // The up button collapses the bar, which shows the toolbar again and empties the query
        // field.
        searchBar.findViewById(R.id.search_up_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(searchBar.isSearchViewExpanded());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("", query.getText().toString());
    }
}
