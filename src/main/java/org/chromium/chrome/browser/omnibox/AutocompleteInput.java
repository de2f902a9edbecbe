package org.chromium.chrome.browser.omnibox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link AutocompleteEditText} which notifies any registered {@link AutocompleteWatcher}s when
 * its autocomplete text state changes, and commits the autocompleted text on editor actions and
 * when focus is lost.
 * <p>
 * In addition, uses the filter text variation as input type when HTC's keyboard is the current
 * input method.
 */
public class AutocompleteInput extends AutocompleteEditText {
    /**
     * Receives the typed text whenever it may be completed via
     * {@link #setAutocompleteText(String, String)}.
     */
    public interface AutocompleteWatcher {
        void onAutocomplete(AutocompleteInput view, @NonNull String text);
    }

    private Collection<AutocompleteWatcher> mAutocompleteWatchers;

    public AutocompleteInput(Context context) {
        this(context, null);
    }

    public AutocompleteInput(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public AutocompleteInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The filter text variation is OR'd into the existing input type, so other type bits are
        // kept; it applies only when this exact package is the current keyboard.
        if ("com.htc.android.htcime".equals(getKeyboardPackageName()))
            setInputType(getInputType() | InputType.TYPE_TEXT_VARIATION_FILTER);

        // Text changes feed autocomplete from construction on; only state restoration switches
        // this off, and only while it runs.
        setIgnoreTextChangesForAutocomplete(false);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            // A paste is rebuilt here from every clip item joined as text. Without a clip it falls
            // through to the default paste.
            final ClipData clipData = ((ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            if (clipData != null) {
                final StringBuilder text = new StringBuilder();
                for (int i = 0; i < clipData.getItemCount(); ++i)
                    text.append(clipData.getItemAt(i).coerceToText(getContext()));

                final String str = text.toString();
                int textStart = 0;
                int textEnd = length();
                if (isFocused()) {
                    final int textSelectionStart = getSelectionStart();
                    final int textSelectionEnd = getSelectionEnd();
                    // Selection ends may come in reverse order, or as -1 with no selection;
                    // min/max and clamping give an ordered, non-negative range, e.g. 7..3 becomes
                    // 3..7.
                    textStart = Math.max(0, Math.min(textSelectionStart, textSelectionEnd));
                    textEnd = Math.max(0, Math.max(textSelectionStart, textSelectionEnd));
                }
                // With the cursor at the end of the replaced range, it ends up after the pasted
                // text once the replace runs.
                setSelection(textEnd);

                Editable editable = getText();
                if (editable == null)
                    setText(str);
                else
                    editable.replace(textStart, textEnd, str);

                // Returning true keeps the default handler from pasting a second time.
                onPaste();
                return true;
            }
        }

        return super.onTextContextMenuItem(id);
    }

    @Override
    public void replaceAllTextFromAutocomplete(String text) {
        setText(text);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restored text must not trigger watchers; the flag has to be cleared again afterwards so
        // later typing still autocompletes.
        setIgnoreTextChangesForAutocomplete(true);
        super.onRestoreInstanceState(state);
        setIgnoreTextChangesForAutocomplete(false);
    }

    @Override
    public void onAutocompleteTextStateChanged(boolean updateDisplay) {
        if (mAutocompleteWatchers != null && shouldAutocomplete()) {
            // Watchers always receive a non-null text.
            String text = getTextWithoutAutocomplete();
            if (text == null) text = "";
            // Watchers are held in a copy-on-write list, so one may add or remove watchers during
            // this loop.
            for (AutocompleteWatcher watcher : mAutocompleteWatchers)
                watcher.onAutocomplete(this, text);
        }
    }

    @Override
    public void onEditorAction(int actionCode) {
        // Commit the autocompleted text before handling the action.
        setText(getTextWithAutocomplete());
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect normalizedRect) {
        super.onFocusChanged(focused, direction, normalizedRect);
        // On focus loss the cursor moves to the end of the text.
        if (!focused)
            setSelection(length());
    }

    /**
     * Adds the specified autocompletion listener to the tracked listeners.
     * @param listener the listener to add.
     */
    public void addAutocompleteListener(AutocompleteWatcher listener) {
        if (mAutocompleteWatchers == null)
            mAutocompleteWatchers = new CopyOnWriteArrayList<>();

        // Duplicates are kept: a listener added twice is notified twice, and each removal drops
        // one entry.
        mAutocompleteWatchers.add(listener);
    }

    /**
     * Removes the specified autocompletion listener from the tracked listeners.
     * @param listener the listener to remove.
     * @see #addAutocompleteListener(AutocompleteWatcher)
     */
    public void removeAutocompleteListener(AutocompleteWatcher listener) {
        if (mAutocompleteWatchers != null)
            mAutocompleteWatchers.remove(listener);
    }
}
