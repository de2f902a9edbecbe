/*
 * Lets a logged-in user replace their email address. The new address is first checked locally,
 * then a login call with that address and an empty password tests whether it already belongs to an
 * account. A client error with code SMACAPI-2004 opens EmailOtpActivity to confirm the address;
 * any other client error from that login is shown as the address being already registered. After
 * OTP success, the change call runs and its success triggers the activation call. Activation
 * success updates the stored account, sends a notification and shows a dialog, and dismissing the
 * dialog finishes the activity with RESULT_OK.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ph.com.telvanix.smac.accounts.EmailNotificationSender;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.LoginRequestParams;
import ph.com.telvanix.smac.accounts.api.model.LoginResponse;
import ph.com.telvanix.smac.accounts.api.model.security.EmailActivationRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.EmailChangeRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.ui.WebContentUtils;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.utils.UiUtils;

/**
 * Enables logged in users to change their email address.
 */
public class EmailChangeActivity extends BaseMciFormActivity<BaseMciResponse> implements DialogInterface.OnDismissListener {

    private static final String TAG = "smac_EmailChangeA";

    /**
     * handleSuccess uses these tags to chain change then activation; the login check is enqueued
     * without either tag.
     */
    private static final int TAG_ACTIVATE = 2794, TAG_CHANGE = 3306;

    /**
     * Identifies the OTP confirmation started for the new address.
     */
    private static final int REQ_CONFIRM_EMAIL = 206;

    private SmacAccountService mAccountService;

    /**
     * Supplies the current email that input is compared against and that the change request sends
     * as the old address.
     */
    private SmacAccount mAccount;
    /**
     * Set to true on successful email change. Used to inform the calling activity
     * that we succeeded.
     */
    private boolean updateSuccess = false;
    /**
     * Besides submitting, the save button anchors the OTP screen's animation and posts the change
     * call.
     */
    private View mSaveButton;
    private EditText mNewInput;
    /**
     * Both error labels are optional; if either is missing, errors are shown on the EditText
     * through setError instead.
     */
    private TextView mCurrentEmailError;
    private TextView mNewEmailError;
    /**
     * Shows the keyboard only on the first time the window gains focus.
     */
    private boolean mShowKeyboard = true;

    public EmailChangeActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = requireLoggedInAccount();
        setContentView(R.layout.accounts_activity_email_change_2);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar())
                .setDisplayShowTitleEnabled(false);

        TextView input = findViewById(R.id.input_current);
        input.setText(mAccount.getEmail());

        mNewInput = findAndSetupEmailField(R.id.input_new);
        mSaveButton = findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(v -> verifyNewEmailAddress());

        TextView consent = findViewById(R.id.consent);
        WebContentUtils.setupConsentView(consent, R.string.accounts_action_change_email);

        mCurrentEmailError = findViewById(R.id.current_email_address_error);
        mNewEmailError = findViewById(R.id.new_email_address_error);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mShowKeyboard) {
            SoftKeyboard.show(mNewInput);
            mShowKeyboard = false;
        }
    }

    @Nullable
    private CharSequence checkNewEmailInput(CharSequence email) {
        if (StringUtils.isBlank(email)) {
            return getString(R.string.accounts_error_email_required_new);
        } else if (!DataUtils.isValidEmailAddress(email)) {
            return getString(R.string.error_email_invalid);
        } else if (mAccount.getEmail().contentEquals(email)) {
            return getErrorText("ERROR-400-09", getString(R.string.accounts_error_email_same));
        }
        return null;
    }

    @Override
    protected boolean checkInput(EditText v) {
        CharSequence errorMessage = checkNewEmailInput(getText(v));

        if (mCurrentEmailError != null && mNewEmailError != null) {
            if (v.getId() == R.id.input_current) {
                setErrorMessageAndDefaultDrawable(errorMessage, mCurrentEmailError);
            } else {
                setErrorMessageAndDefaultDrawable(errorMessage, mNewEmailError);
            }
        } else {
            setError(v, errorMessage);
        }
        // True means the input is invalid, so onEditorAction consumes the editor action only when
        // there is an error.
        return errorMessage != null;
    }

    @Override
    public boolean onEditorAction(TextView v, int id, KeyEvent e) {
        return checkInput((EditText) v);
    }

    private void verifyNewEmailAddress() {
        // Validate the new address, then check whether it already belongs to an account.
        String newEmail = getText(mNewInput);
        CharSequence errorMessage = checkNewEmailInput(newEmail);
        if (errorMessage == null) {
            if (mCurrentEmailError != null && mNewEmailError != null) {
                setErrorMessageAndDefaultDrawable(null, mCurrentEmailError);
                setErrorMessageAndDefaultDrawable(null, mNewEmailError);
            } else {
                setError(mNewInput, null);
            }
            // Hides the keyboard only when the new-address field has focus, before the network
            // check begins.
            if (getCurrentFocus() == mNewInput) {
                SoftKeyboard.hide(mNewInput);
            }
            checkIfAlreadyRegistered(newEmail);
        } else {
            if (mCurrentEmailError != null && mNewEmailError != null) {
                if (mNewInput.getId() == R.id.input_current) {
                    setErrorMessageAndDefaultDrawable(errorMessage, mCurrentEmailError);
                } else {
                    setErrorMessageAndDefaultDrawable(errorMessage, mNewEmailError);
                }
            } else {
                setError(mNewInput, errorMessage);
            }
            // Reopens the keyboard so the user can correct the address straight away.
            SoftKeyboard.show(mNewInput);
        }
    }

    private void startEmailVerificationActivity(String newEmail) {
        Intent intent = new Intent(this, EmailOtpActivity.class);
        intent.putExtra(CheckpointExtras.EMAIL, newEmail);
        intent.putExtra(CheckpointExtras.PAGE_TITLE, getText(R.string.accounts_page_confirm_email));
        intent.putExtra(CheckpointExtras.PAGE_MESSAGE,
                        Html.fromHtml(
                                getString(R.string.accounts_msg_confirm_email,
                                          DataUtils.maskEmailAddress(newEmail))));
        // No alternative method is offered when confirming a new address.
        intent.putExtra(CheckpointExtras.SHOW_ANOTHER_WAY, false);
        startActivityForResult(intent, REQ_CONFIRM_EMAIL, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQ_CONFIRM_EMAIL) {
            if (resultCode == RESULT_OK) {
                // Posting defers the change call until after onActivityResult returns. Any other
                // result code for this request leaves the form as it is.
                mSaveButton.post(this::changeEmailAddress);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkIfAlreadyRegistered(String email) {
        // An empty password is used, and the outcome is read in handleClientError; a success for
        // this untagged call matches neither tag in handleSuccess and does nothing.
        enqueueCall(mAccountService.login(new LoginRequestParams(email, "")));
    }

    private void changeEmailAddress() {
        // Reads the new address from the field again at call time, with the old one taken from
        // mAccount.
        MciApiCall<BaseMciResponse> call = mAccountService.changeEmail(new EmailChangeRequestParams(
                mAccount.getEmail(),
                getText(mNewInput)));
        call.setTag(TAG_CHANGE);
        enqueueCall(call);
    }

    private void activateEmailAddress() {
        final MciApiCall<BaseMciResponse> call = mAccountService.activateEmail(new EmailActivationRequestParams(getText(mNewInput)));
        call.setTag(TAG_ACTIVATE);
        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {
        // Success of the change call triggers activation, and success of activation finishes the
        // flow.
        if (call.getTag() == TAG_CHANGE) {
            activateEmailAddress();
        } else if (call.getTag() == TAG_ACTIVATE) {
            onEmailAddressActivated();
        }
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {
        CharSequence errorMessage = getErrorText(response);
        // A LoginResponse marks the error as coming from the already-registered check; other
        // responses show their own error text.
        if (response instanceof LoginResponse) {
            if ("SMACAPI-2004".contentEquals(response.getMessageCode())) {
                // The OTP screen receives the email returned in the login response, not the text
                // of the input field.
                startEmailVerificationActivity(((LoginResponse) response).getEmail());
                return;
            }
            // Any login error code other than SMACAPI-2004 is reported as the address being
            // already registered.
            errorMessage = getErrorText(
                    "SMACAPI-2058",
                    getString(R.string.accounts_error_email_registered));
        }
        // Selecting the whole text lets the user overwrite the rejected address in one step.
        mNewInput.selectAll();
        if (mCurrentEmailError != null && mNewEmailError != null) {
            if (mNewInput.getId() == R.id.input_current) {
                setErrorMessageAndDefaultDrawable(errorMessage, mCurrentEmailError);
            } else {
                setErrorMessageAndDefaultDrawable(errorMessage, mNewEmailError);
            }
        } else {
            setError(mNewInput, errorMessage);
        }
        SoftKeyboard.show(mNewInput);
    }

    private void onEmailAddressActivated() {
        // The updated account copies mAccount with the new address marked verified. mAccount
        // itself keeps the old address, which the notification below sends as the previous email.
        SmacAccount account = mAccount.newBuilder()
                .email(getText(mNewInput))
                .emailVerified(true)
                .build();
        updateLoggedInAccount(account);
        // Set before the dialog appears so that onDismiss reports RESULT_OK.
        updateSuccess = true;
        EmailNotificationSender.sendEmailChangedNotification(this, mAccount
                                                                     .getPrimaryCard()
                                                                     .getFirstName(), mAccount
                                                                     .getEmail(), account
                                                                     .getEmail());
        MessageDialog.newInstance(R.string.accounts_msg_email_changed)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dismissal finishes the activity; only a completed activation reports RESULT_OK.
        if (updateSuccess) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
