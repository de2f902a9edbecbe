/*
 * Lets the logged-in user change their password in three steps. First it checks the current, new
 * and confirm fields against the cached account. Then it sends the user through identity
 * verification, and only then sends the change request. The save button runs beginSavingProcess,
 * which starts TransactionCheckpointActivity under REQ. onActivityResult either posts
 * changePassword or falls back to the mobile OTP screen and waits for its result. handleSuccess
 * stores an account copy holding the new password, sends an email notice and shows a dialog;
 * dismissing that dialog finishes the activity through onDismiss.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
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
import ph.com.telvanix.smac.accounts.api.model.security.PasswordChangeRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.utils.UiUtils;

public class PasswordChangeActivity extends BaseMciFormActivity<BaseMciResponse>
        implements DialogInterface.OnDismissListener, SecQuestionSetupDialog.Listener {

    private static final String TAG = "smac_PasswordChangeA";

    /**
     * One request code is shared by the checkpoint, security-question and mobile OTP screens, so
     * onActivityResult handles all their results the same way.
     */
    private static final int REQ = 5;


    private SmacAccountService mAccountService;

    /**
     * The logged-in account. The current password is checked against the password stored here, not
     * against the server.
     */
    private SmacAccount mAccount;

    /**
     * One-shot flag, so the keyboard opens only on the first window focus and not each time focus
     * comes back from a dialog or child screen.
     */
    private boolean mShowKeyboard = true;

    private EditText mCurrentInput;
    private EditText mNewInput;
    private EditText mNewInput2;

    private View mSaveButton;

    public PasswordChangeActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = requireLoggedInAccount();
        setContentView(R.layout.accounts_activity_password_change);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar())
               .setDisplayShowTitleEnabled(false);

        Typeface font = ResourcesCompat.getFont(this, R.font.nunito_sans);

        mCurrentInput = findAndSetupPasswordField(R.id.input_current);
        ((TextInputLayout) findViewById(R.id.inputLayout_current)).setTypeface(font);
        mNewInput = findAndSetupPasswordField(R.id.input_new);
        ((TextInputLayout) findViewById(R.id.inputLayout_new)).setTypeface(font);
        mNewInput2 = findAndSetupPasswordField(R.id.input_new_2);
        ((TextInputLayout) findViewById(R.id.inputLayout_new_2)).setTypeface(font);

        mSaveButton = findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(v -> beginSavingProcess());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mShowKeyboard) {
            SoftKeyboard.show(mCurrentInput);
            mShowKeyboard = false;
        }
    }

    /**
     * Returns an error string resource id, or null when the value is valid. The blank check comes
     * first, so an empty field shows "required" rather than "incorrect".
     */
    private Integer checkCurrentPassword(String value) {
        if (StringUtils.isBlank(value))
            return R.string.accounts_error_password_required_current;
        if (!value.contentEquals(mAccount.getPassword()))
            return R.string.error_password_incorrect;
        return null;
    }

    /**
     * Checks run in order: not blank, then passes DataUtils.isValidPassword, then differs from the
     * stored password. Only the first failing check's message is returned.
     */
    private Integer checkNewPassword(String value) {
        if (StringUtils.isBlank(value))
            return R.string.accounts_error_password_required_new;
        if (!DataUtils.isValidPassword(value))
            return R.string.error_password_invalid;
        if (value.contentEquals(mAccount.getPassword()))
            return R.string.accounts_error_password_same;
        return null;
    }

    /**
     * The argument is used only for the blank check. The mismatch check reads both new-password
     * fields directly.
     */
    private Integer checkConfirmPassword(String value) {
        if (StringUtils.isBlank(value))
            return R.string.accounts_error_password_required_new_2;
        if (!inputsMatch(mNewInput, mNewInput2))
            return R.string.error_password_mismatch;
        return null;
    }

    /**
     * Returns true when an error was set. The current-password field is not checked here, so
     * errorRes stays null for it: any error on it is cleared and false is returned.
     */
    @Override
    protected boolean checkInput(EditText input) {
        String value = getText(input);
        Integer errorRes = null;
        // the current password is only checked when saving
        if (input == mNewInput) {
            errorRes = checkNewPassword(value);
        }
        else if (input == mNewInput2) {
            errorRes = checkConfirmPassword(value);
        }
        if (errorRes == null) {
            setError(input, null);
            return false;
        }
        setError(input, getString(errorRes));
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true when the field has an error consumes the editor action, so the keyboard's
        // next or done action does not move past an invalid field.
        return checkInput((EditText) v);
    }

    private void beginSavingProcess() {
        String currentPassword = getText(mCurrentInput);
        String newPassword = getText(mNewInput);
        String newPassword2 = getText(mNewInput2);

        // Fields are added in screen order, so the first entry is the topmost invalid field.
        List<EditText> inputErrors = new ArrayList<>(3);

        // All three checks always run rather than stopping at the first failure, so every invalid
        // field shows its own error at once.
        Integer errorRes = checkCurrentPassword(currentPassword);
        if (errorRes == null) {
            setError(mCurrentInput, null);
        }
        else {
            setError(mCurrentInput, getString(errorRes));
            inputErrors.add(mCurrentInput);
        }

        errorRes = checkNewPassword(newPassword);
        if (errorRes == null) {
            setError(mNewInput, null);
        }
        else {
            setError(mNewInput, getString(errorRes));
            inputErrors.add(mNewInput);
        }

        errorRes = checkConfirmPassword(newPassword2);
        if (errorRes == null) {
            setError(mNewInput2, null);
        }
        else {
            setError(mNewInput2, getString(errorRes));
            inputErrors.add(mNewInput2);
        }

        View focusedInput = getCurrentFocus();

        // With no errors, the keyboard is hidden before identity verification opens over this
        // screen.
        if (inputErrors.isEmpty()) {
            if (focusedInput instanceof EditText)
                SoftKeyboard.hide((EditText) focusedInput);
            startIdentityVerificationActivity();
        }
        else if (!inputErrors.contains(focusedInput)){
            SoftKeyboard.show(inputErrors.get(0));
        }
    }

    private void startIdentityVerificationActivity() {
        Intent intent = new Intent(this, TransactionCheckpointActivity.class);
        // The verification result comes back to onActivityResult under REQ.
        startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    private void runSecAnsQuestion() {
        if (mAccount.isWithSecurityQuestions()) {
            Intent intent = new Intent(this, SecQuestionActivity.class);
            intent.putExtra("smac.extra.EMAIL", mAccount.getEmail());
            intent.putExtra("smac.extra.SHOW_RESEND_ERROR", false);
            intent.putExtra("smac.extra.SHOW_ANOTHER_WAY", true);
            startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
        }
        else {
            SecQuestionSetupDialog.newInstance().show(getSupportFragmentManager(), null);
        }
    }

    private void runMobileOtp() {
        Intent intent = new Intent(this, MobileOtpActivity.class);
        intent.putExtra("smac.extra.CARD_NUMBER", mAccount.getPrimaryCard().getNumber());
        intent.putExtra("smac.extra.MOBILE_NUMBER", mAccount.getMobile());
        // The message shows only the masked number, while the unmasked number is sent as its own
        // extra. Html.fromHtml renders any markup in the formatted string.
        String maskedMobileNumber = DataUtils.maskMobileNumber(mAccount.getMobile());
        intent.putExtra("smac.extra.PAGE_TITLE", getText(R.string.accounts_page_otp));
        intent.putExtra("smac.extra.PAGE_MESSAGE", Html.fromHtml(getString(R.string.accounts_msg_otp_mobile, maskedMobileNumber)));
        // The OTP screen is asked to hide its alternative option, so this step is the last one in
        // the chain.
        intent.putExtra("smac.extra.SHOW_ANOTHER_WAY", false);
        startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // RESULT_OK from any verification screen sends the change. Result 1 is the "another way"
        // result, which SecQuestionActivity sets from its alternate button, and leads to mobile
        // OTP. Any other result, such as a cancel, leaves the form as it is.
        if (requestCode == REQ) {
            // Posting moves the request to the main-thread queue, so it runs after
            // onActivityResult has returned.
            if (resultCode == RESULT_OK)
                mSaveButton.post(this::changePassword);
            else if (resultCode == 1)
                runMobileOtp();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changePassword() {
        // The field values are read again here, so the request sends what the fields hold when
        // verification ends.
        PasswordChangeRequestParams requestParams
            = new PasswordChangeRequestParams(mAccount.getEmail(), getText(mCurrentInput), getText(mNewInput));
        enqueueCall(mAccountService.changePassword(requestParams));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        // Only the password is replaced in the copy, so later local checks compare against the new
        // password once the copy is stored.
        SmacAccount account = mAccount.newBuilder()
                                      .password(getText(mNewInput))
                                      .build();
        updateLoggedInAccount(account);
        EmailNotificationSender.sendPasswordChangedNotification(
                this, account.getEmail(), account.getPrimaryCard().getFirstName());

        // This activity's onDismiss calls finish, so closing the success dialog ends the screen.
        MessageDialog dialog = MessageDialog.newInstance(R.string.accounts_msg_password_changed);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        // The server's rejection is shown on the new-password field with its text selected, so
        // typing replaces the rejected value.
        mNewInput.selectAll();
        setError(mNewInput, getErrorText(apiResponse));
        SoftKeyboard.show(mNewInput);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onSetupSecurityQuestions() {
        // Accepting security-question setup restarts identity verification from the checkpoint.
        startIdentityVerificationActivity();
    }

    @Override
    public void onSetupCanceled() {
        // do nothing
    }

}
