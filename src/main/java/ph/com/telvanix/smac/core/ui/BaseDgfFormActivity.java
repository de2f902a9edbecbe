/*
 * Prepares form fields so that leaving one validates it through the subclass's checkInput, and
 * email fields also get autocomplete and lowercasing. findAndSetupInputField adds an ASCII filter
 * and registers this activity as the field's editor-action and focus listener.
 * findAndSetupEmailField builds on it.
 */
package ph.com.telvanix.smac.core.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.chromium.chrome.browser.omnibox.AutocompleteInput;
import org.chromium.chrome.browser.omnibox.EmailAutocompleter;

import ph.com.telvanix.smac.core.utils.AsciiFilter;
import ph.com.telvanix.smac.core.utils.LowercaseFilter;

/**
 * The DgfApiCall twin of BaseMciFormActivity: wires form fields to validation on blur. Concrete
 * subclasses must also implement onEditorAction.
 */
public abstract class BaseDgfFormActivity<T> extends BaseDgfApiActivity<T>
        implements TextView.OnEditorActionListener, View.OnFocusChangeListener {

    protected BaseDgfFormActivity(@NonNull String logTag) {
        super(logTag);
    }

    @SuppressWarnings("unchecked")
    protected <ET extends EditText> ET findAndSetupInputField(@IdRes int id) {
        EditText view = findViewById(id);
        // Appending keeps any filters already set, such as a maximum length from the layout.
        view.setFilters(ArrayUtils.add(view.getFilters(), AsciiFilter.getInstance()));
        view.setOnEditorActionListener(this);
        view.setOnFocusChangeListener(this);
        // Unchecked cast: the caller's expected type must match the view's class, or the
        // assignment throws ClassCastException.
        return (ET) view;
    }

    protected EditText findAndSetupEmailField(@IdRes int id) {
        // The id must name an AutocompleteInput.
        AutocompleteInput userId = findAndSetupInputField(id);
        userId.addAutocompleteListener(EmailAutocompleter.getDefaultInstance());
        // Filters run in array order, so lowercasing sees text the ASCII filter already passed.
        userId.setFilters(ArrayUtils.add(userId.getFilters(), LowercaseFilter.getInstance(Locale.US)));
        return userId;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            // Safe only because this listener is set on EditTexts alone.
            EditText view = (EditText) v;
            // An emptied field has its error cleared instead of being validated.
            if (view.length() == 0) {
                setError(view, null);
            } else {
                checkInput(view);
            }
        }
    }

    /**
     * onFocusChange ignores the returned result.
     */
    protected abstract boolean checkInput(EditText view);

}
