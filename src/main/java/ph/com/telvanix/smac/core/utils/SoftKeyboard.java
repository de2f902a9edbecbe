/*
 * Shows or hides the soft keyboard for an EditText, changing its focus first when needed. When
 * focus must change, a one-time focus listener waits for the change, acts on the keyboard, puts
 * back the view's earlier listener and forwards the event to it.
 */
package ph.com.telvanix.smac.core.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

public final class SoftKeyboard
{
    /**
     * Shows a soft keyboard for this view.
     *
     * @param view the {@link View} to attach the soft keyboard to
     */
    public static void show(@NonNull EditText view)
    {
        Context context = view.getContext();
        InputMethodManager service = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without an input method service there is nothing to show, so the call does nothing.
        if (service == null)
            return;

        if (view.hasFocus())
        {
            service.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        else
        {
            // Kept so the temporary listener can restore it and pass on the focus event.
            View.OnFocusChangeListener listener = view.getOnFocusChangeListener();
            view.setOnFocusChangeListener((v, focus) ->
            {
                // Focus-loss events are ignored; the temporary listener stays until the view gains
                // focus.
                if (focus)
                {
                    // Posted so the request runs on a later message, after the focus change has
                    // been dispatched.
                    view.post(() -> service.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT));
                    view.setOnFocusChangeListener(listener);
                    if (listener != null)
                        listener.onFocusChange(v, true);
                }
            });
            view.requestFocus();
        }
    }

    /**
     * Hides a soft keyboard for this view.
     *
     * @param view the {@link View} containing to the soft keyboard attached
     */
    public static void hide(@NonNull EditText view)
    {
        Context context = view.getContext();
        InputMethodManager service = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null)
            return;

        if (view.hasFocus())
        {
            View.OnFocusChangeListener listener = view.getOnFocusChangeListener();
            view.setOnFocusChangeListener((v, focus) ->
            {
                // Focus-gain events are ignored; the temporary listener stays until the view loses
                // focus.
                if (!focus)
                {
                    service.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.setOnFocusChangeListener(listener);
                    if (listener != null)
                        listener.onFocusChange(v, false);
                }
            });
            // Clearing focus fires the listener above, which hides the keyboard; an unfocused view
            // takes the else branch and hides it directly.
            view.clearFocus();
        }
        else
        {
            service.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private SoftKeyboard() {}
}
