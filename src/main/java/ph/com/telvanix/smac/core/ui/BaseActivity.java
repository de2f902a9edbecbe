package ph.com.telvanix.smac.core.ui;

import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.R;

/**
 * Base of every screen: toolbar setup, form text and error helpers, server-mapped error texts and
 * runtime permission helpers.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void setToolbar(@IdRes int id) {
        setToolbar((Toolbar) findViewById(id));
    }

    protected void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    protected static String getText(@NonNull TextView view) {
        return view.getText().toString();
    }

    protected static boolean inputsMatch(@NonNull EditText input1, @NonNull EditText input2) {
        return getText(input1).equals(getText(input2));
    }

    /**
     * A field inside a TextInputLayout shows the error on the layout, any other EditText on
     * itself. A plain TextView is an error label: it shows the text, and a null error hides it.
     */
    public static void setError(@NonNull TextView view, @Nullable CharSequence error) {
        ViewParent parent = view.getParent();
        while (parent != null && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        if (parent != null) {
            TextInputLayout layout = (TextInputLayout) parent;
            layout.setError(error);
            layout.setErrorEnabled(error != null);
        } else if (view instanceof EditText) {
            view.setError(error);
        } else {
            view.setText(error);
            view.setVisibility(error == null ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * The message the server defined for this code (loaded at start by ErrorMapperLoader), or the
     * default until then or when the code is unknown.
     */
    public static CharSequence getErrorText(@NonNull String code, @NonNull String defaultText) {
        return AppController.getErrorMapper().getMessage(code, defaultText);
    }

    /**
     * Shows the error with the error icon at its start; a null error clears both.
     */
    protected static void setErrorMessageAndDefaultDrawable(@Nullable CharSequence error,
                                                            @NonNull TextView errorView) {
        errorView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                error == null ? 0 : R.drawable.ic_error, 0, 0, 0);
        errorView.setCompoundDrawablePadding(
                errorView.getResources().getDimensionPixelSize(R.dimen.space_small));
        errorView.setGravity(Gravity.CENTER);
        errorView.setText(error);
    }

    protected boolean hasPermission(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean shouldShowPermissionRationale(@NonNull String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    protected void requestPermission(@NonNull String permission, int requestCode) {
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

}
