package org.chromium.chrome.browser.omnibox;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collection;

/**
 * Acts as an {@link AutocompleteInput.AutocompleteWatcher} which autocompletes the contents of an
 * {@link AutocompleteInput} by prefix, given an initial word list.
 */
public class Autocompleter
    implements AutocompleteInput.AutocompleteWatcher {

    private final String[] mSuggestions;

    /**
     * Creates a new {@link Autocompleter} for the specified suggestions by making a (defensive) copy
     * and sorting it; this operation has an O(nlgn) time complexity.
     * @param suggestions the list of suggestions to populate an autocompleter instance with.
     */
    public Autocompleter(String... suggestions) {
        // The array is copied so that sorting does not reorder the caller's array.
        mSuggestions = Arrays.copyOf(suggestions, suggestions.length);

        // @see #onAutocomplete(AutocompleteInput, String)
        Arrays.sort(mSuggestions);
    }

    /**
     * Creates a new {@link Autocompleter} instance for the specified {@link Collection} by copying
     * its contents and sorting it; this operation has an O(nlgn) time complexity.
     * @param suggestions the collection of suggestions to create this instance from.
     */
    public Autocompleter(Collection<String> suggestions) {
        mSuggestions = new String[suggestions.size()];
        suggestions.toArray(mSuggestions);

        Arrays.sort(mSuggestions);
    }

    @Override
    public void onAutocomplete(AutocompleteInput view, @NonNull String text) {
        // An empty text is a prefix of every suggestion, so it would always complete to the first
        // one.
        if (text.isEmpty()) return;

        // Binary search the sorted suggestions for the potential suggestion.
        final int index = Arrays.binarySearch(mSuggestions, text);

        // At this point, an exact suggestion has been typed and no handling is needed.
        if (index >= 0) return;

        // The insertion point is the smallest suggestion greater than the text, so it is the only
        // candidate that can start with it. For example, with ["gmail", "google"] and "go", the
        // search returns -2, giving 1 and the completion "ogle".
        final int insertion = -index - 1;
        // If the text sorts after every suggestion, there is no completion.
        if (insertion < mSuggestions.length) {
            final String suggestion = mSuggestions[insertion];
            if (suggestion.startsWith(text))
                view.setAutocompleteText(text, suggestion.substring(text.length()));
        }
    }
}
