/*
 * Sets a new password for a recovered account, identified by the email extra; the first-name extra
 * is used only for the notification email. Both fields are checked by the same rules, one at a
 * time from the editor action or together when Save is tapped, and only when both pass are the
 * email and new password sent. On success a notification is sent and a message dialog is shown,
 * and a dismissal reported to this activity opens the login screen with the email. A client error
 * from the server is shown on the new-password field.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ph.com.telvanix.smac.accounts.EmailNotificationSender;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.recovery.PasswordResetRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;

public class PasswordResetActivity extends BaseMciFormActivity<BaseMciResponse> implements DialogInterface.OnDismissListener {
    private static final String TAG = "smac_PasswordResetA";
    public static final String EXTRA_FIRST_NAME = "smac.extra.FIRST_NAME";

    private SmacAccountService mAccountService;
    private EditText mNewInput;
    private EditText mNewInput2;
    private String mEmail;
    private boolean mShowKeyboard = true;
    private String mFirstName;

    public PasswordResetActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);

        mEmail = getIntent().getStringExtra("smac.extra.EMAIL");
        mFirstName = getIntent().getStringExtra(EXTRA_FIRST_NAME);
        // Both extras are required. Failing here, before any layout is set, stops the screen at
        // once rather than later sending a reset or notification with a null value.
        if (mEmail == null || mFirstName == null) {
            throw new NullPointerException("One or more of the required EXTRAs are missing");
        }

        setContentView(R.layout.accounts_activity_password_reset);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        // The font is set on each TextInputLayout so its hint uses it too, separately from the
        // field text.
        Typeface fontNunito = ResourcesCompat.getFont(this, R.font.nunito_sans);

        mNewInput = findAndSetupPasswordField(R.id.input_new);
        TextInputLayout hintNew = findViewById(R.id.inputLayout_new);
        hintNew.setTypeface(fontNunito);

        mNewInput2 = findAndSetupPasswordField(R.id.input_new_2);
        TextInputLayout hintNew2 = findViewById(R.id.inputLayout_new_2);
        hintNew2.setTypeface(fontNunito);

        findViewById(R.id.btn_save).setOnClickListener(view -> resetPassword());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mShowKeyboard) {
            SoftKeyboard.show(mNewInput);
            mShowKeyboard = false;
        }
    }

    /**
     * Returns a string resource id for the first rule that fails, or null when the password
     * passes. The blank check comes first, so an empty or whitespace-only entry gets the
     * "required" message instead of the "invalid" one.
     */
    private static Integer checkNewPassword(CharSequence passwordNew) {
        if (StringUtils.isBlank(passwordNew)) {
            return R.string.accounts_error_password_required_new;
        }
        if (!DataUtils.isValidPassword(passwordNew)) {
            return R.string.error_password_invalid;
        }
        return null;
    }

    /**
     * The blank test uses the passed text, but the match test reads both fields through
     * inputsMatch, so this one needs the instance. A blank confirmation reports "required" before
     * any mismatch.
     */
    private Integer checkConfirmPassword(CharSequence passwordNew2) {
        if (StringUtils.isBlank(passwordNew2)) {
            return R.string.accounts_error_password_required_new_2;
        } else if (!inputsMatch(mNewInput, mNewInput2)) {
            return R.string.error_password_mismatch;
        }
        return null;
    }

    /**
     * Shows the error and returns true when the field fails; a passing field has its error cleared
     * and returns false. Fields other than the two passwords always pass.
     */
    @Override
    protected boolean checkInput(EditText input) {
        String text = getText(input);
        Integer error;
        if (input == mNewInput) {
            error = checkNewPassword(text);
        } else if (input == mNewInput2) {
            error = checkConfirmPassword(text);
        } else {
            error = null;
        }
        if (error == null) {
            setError(input, null);
        } else {
            setError(input, getString(error));
            return true;
        }
        return false;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The check result becomes the editor action's return value: an invalid field consumes the
        // IME action so focus stays put, while a valid one returns false and lets the default
        // action run.
        return checkInput((EditText) v);
    }

    private void resetPassword() {
        String passwordNew = getText(mNewInput);
        String passwordNew2 = getText(mNewInput2);

        // Failing fields are collected in order, new password first, so index 0 is the one to
        // focus.
        List<EditText> focusable = new ArrayList<>(2);
        Integer error;

        // Both fields are always checked, so each one shows its own error in the same tap.
        error = checkNewPassword(passwordNew);
        if (error == null) {
            setError(mNewInput, null);
        } else {
            setError(mNewInput, getString(error));
            focusable.add(mNewInput);
        }

        error = checkConfirmPassword(passwordNew2);
        if (error == null) {
            setError(mNewInput2, null);
        } else {
            setError(mNewInput2, getString(error));
            focusable.add(mNewInput2);
        }

        View focusedView = getCurrentFocus();
        // With no errors the keyboard is hidden, but only if an EditText holds focus, and then
        // only the email and the new password are sent; the confirmation never leaves the device.
        if (focusable.isEmpty()) {
            if (focusedView instanceof EditText) {
                SoftKeyboard.hide((EditText) focusedView);
            }
            enqueueCall(mAccountService.resetPassword(new PasswordResetRequestParams(mEmail, passwordNew)));
        } else if (!focusable.contains(focusedView)) {
            SoftKeyboard.show(focusable.get(0));
        }
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse data) {
        // The notification goes out before the dialog appears; leaving the screen waits for the
        // dismissal handled in onDismiss.
        EmailNotificationSender.sendPasswordResetNotification(this, mEmail, mFirstName);
        MessageDialog.newInstance(R.string.accounts_msg_password_reset, R.string.accounts_action_reset_continue)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse error) {
        // The server's error is always shown on the new-password field, and its text is selected
        // so typing replaces it.
        mNewInput.selectAll();
        setError(mNewInput, getErrorText(error));
        SoftKeyboard.show(mNewInput);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal reported here goes to login with the email whose password was just reset.
        AppController.goToLoginScreen(this, mEmail);
    }
}
