/*
 * Adds input-field setup to the API base activity. Each find-and-setup method looks up an
 * EditText, appends the ASCII filter and registers the activity as its editor-action and focus
 * listener. The specialised variants add card-number formatting, email autocomplete with
 * lowercasing, or a monospace typeface. When a field loses focus, an empty field has its error
 * cleared and any other field is passed to checkInput. onEditorAction and checkInput are left to
 * subclasses.
 */
package ph.com.telvanix.smac.core.ui;

import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.chromium.chrome.browser.omnibox.AutocompleteInput;
import org.chromium.chrome.browser.omnibox.EmailAutocompleter;

import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.utils.AsciiFilter;
import ph.com.telvanix.smac.core.utils.CardNumberFormatter;
import ph.com.telvanix.smac.core.utils.LowercaseFilter;

public abstract class BaseMciFormActivity<T extends BaseMciResponse> extends BaseMciApiActivity<T>
        implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

    protected BaseMciFormActivity(@NonNull String logTag) {
        super(logTag);
    }

    @SuppressWarnings("unchecked")
    protected <ET extends EditText> ET findAndSetupInputField(@IdRes int id) {
        EditText view = findViewById(id);
        view.setFilters(ArrayUtils.add(view.getFilters(), AsciiFilter.getInstance()));
        view.setOnEditorActionListener(this);
        view.setOnFocusChangeListener(this);
        return (ET) view;
    }

    protected EditText findAndSetupCardNumberField(@IdRes int id) {
        EditText cardNumber = findAndSetupInputField(id);
        CardNumberFormatter.attachTo(cardNumber);
        return cardNumber;
    }

    protected EditText findAndSetupEmailField(@IdRes int id) {
        // The layout view must be an AutocompleteInput. The lowercase filter is appended after the
        // ASCII filter, so it sees text the ASCII filter has already processed.
        AutocompleteInput userId = findAndSetupInputField(id);
        userId.addAutocompleteListener(EmailAutocompleter.getDefaultInstance());
        userId.setFilters(ArrayUtils.add(userId.getFilters(), LowercaseFilter.getInstance(Locale.US)));
        return userId;
    }

    protected EditText findAndSetupMobileField(@IdRes int id) {
        return findAndSetupInputField(id);
    }

    protected EditText findAndSetupPasswordField(@IdRes int id) {
        EditText password = findAndSetupInputField(id);
        password.setTypeface(Typeface.MONOSPACE);
        return password;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Validation runs only when focus leaves the field, and an empty field gets a null error
        // instead of a check.
        if (!hasFocus) {
            EditText view = (EditText) v;
            if (view.length() == 0) {
                setError(view, null);
            } else {
                checkInput(view);
            }
        }
    }

    /**
     * Returns whether the input is valid; onFocusChange ignores the result.
     */
    protected abstract boolean checkInput(EditText view);

}
