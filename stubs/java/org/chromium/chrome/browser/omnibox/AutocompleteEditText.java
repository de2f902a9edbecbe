// Stand-in for Chromium's omnibox base class org.chromium.chrome.browser.omnibox.AutocompleteEditText, which is not
// served here. Written from its subclass AutocompleteInput (the members it calls and overrides), not from Chromium.
// Inline autocompletion: after an edit that adds text at the end, onAutocompleteTextStateChanged lets the subclass
// offer a completion through setAutocompleteText; the completion is shown after the typed text and selected, so
// typing over it or deleting it drops it, and moving the cursor (or the subclass's setText on an editor action)
// commits it as typed text. A keyboard's batch edit is judged by the selection it ends with.
package org.chromium.chrome.browser.omnibox;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class AutocompleteEditText extends AppCompatEditText {
    /** Where the shown completion starts (the length of the typed text), or -1 when none is shown. */
    private int mAutocompleteStart = -1;
    private boolean mIgnoreTextChanges;
    /** Set while this class changes the text or selection itself. */
    private boolean mSelfEdit;
    /** Set while a keyboard's batch edit runs (see onEndBatchEdit). */
    private boolean mInBatchEdit;
    /** The last edit added text at the end, so a completion may be offered. */
    private boolean mAddedAtEnd;
    /** Length of the typed text, and the whole text, before the current edit. */
    private int mTypedLengthBefore;
    private String mTextBefore = "";

    public AutocompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mSelfEdit) return;
                // typing over the selected completion replaces it: only the typed text counts
                mTypedLengthBefore = mAutocompleteStart >= 0 ? mAutocompleteStart : s.length();
                mTextBefore = s.toString();
                mAutocompleteStart = -1;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mSelfEdit) return;
                // a replacement of the whole text (setText) counts as typed when it changes the text
                boolean replacedAll = start == 0 && before == mTextBefore.length();
                mAddedAtEnd = start + count == s.length()
                        && (replacedAll ? !mTextBefore.contentEquals(s) : s.length() > mTypedLengthBefore);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!mSelfEdit && !mIgnoreTextChanges) onAutocompleteTextStateChanged(true);
            }
        });
    }

    /** The package of the current input method, e.g. "com.htc.android.htcime"; null when unknown. */
    public String getKeyboardPackageName() {
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component != null ? component.getPackageName() : id;
    }

    /** While set, text changes (e.g. restored state) offer no completion. */
    public void setIgnoreTextChangesForAutocomplete(boolean ignore) {
        mIgnoreTextChanges = ignore;
    }

    /** Called after the user's text changed; a subclass may then call setAutocompleteText. */
    public void onAutocompleteTextStateChanged(boolean updateDisplay) {
    }

    /** True when the last edit added text at the end and changes are not ignored. */
    public boolean shouldAutocomplete() {
        return mAddedAtEnd && !mIgnoreTextChanges && !mSelfEdit;
    }

    /** The typed text, without a completion shown after it. */
    public String getTextWithoutAutocomplete() {
        String text = getTextWithAutocomplete();
        return mAutocompleteStart >= 0 && mAutocompleteStart <= text.length() ? text.substring(0, mAutocompleteStart) : text;
    }

    /** Everything shown, the completion included. */
    public String getTextWithAutocomplete() {
        return getText() == null ? "" : getText().toString();
    }

    /** Replaces the whole text for a completion whose typed part differs from what is shown (e.g. in case). */
    public void replaceAllTextFromAutocomplete(String text) {
        setText(text);
    }

    /** Called after a paste replaced the selection; the pasted text is typed text like any other. */
    public void onPaste() {
    }

    /** Shows userText followed by inlineAutocompleteText, the latter selected. */
    public void setAutocompleteText(CharSequence userText, CharSequence inlineAutocompleteText) {
        String user = userText.toString();
        String full = user + inlineAutocompleteText;
        mSelfEdit = true;
        try {
            Editable text = getText();
            if (text != null && text.toString().startsWith(user)) {
                text.replace(user.length(), text.length(), inlineAutocompleteText);
            } else {
                replaceAllTextFromAutocomplete(full);
            }
            int end = length();
            mAutocompleteStart = Math.min(user.length(), end);
            setSelection(mAutocompleteStart, end);
        } finally {
            mSelfEdit = false;
        }
    }

    /** Any other selection than the shown completion commits it; inside a keyboard's batch edit (which collapses the
     *  selection before typing over it) only the selection the batch ends with counts. */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (!mSelfEdit && !mInBatchEdit && mAutocompleteStart >= 0 && (selStart != mAutocompleteStart || selEnd != length())) {
            mAutocompleteStart = -1;
        }
    }

    @Override
    public void onBeginBatchEdit() {
        super.onBeginBatchEdit();
        mInBatchEdit = true;
    }

    @Override
    public void onEndBatchEdit() {
        super.onEndBatchEdit();
        mInBatchEdit = false;
        onSelectionChanged(getSelectionStart(), getSelectionEnd());
    }
}
