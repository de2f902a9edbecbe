/*
 * Lets a logged-in user replace the account's mobile number in three steps. The Save button checks
 * the new number locally, then starts MobileOtpActivity with the number prefixed by "63" and with
 * display extras. Only a RESULT_OK from that screen sends the change request through the account
 * service. A successful response rewrites the stored logged-in account, sets updateSuccess and
 * shows a message dialog whose dismissal finishes this screen with the outcome. Check errors and
 * server client errors go into the separate error views when the layout supplies both, and onto
 * the input field otherwise.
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

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.security.MobileChangeRequestParams;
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

public class MobileChangeActivity extends BaseMciFormActivity<BaseMciResponse>
        implements DialogInterface.OnDismissListener {
    private static final String TAG = "smac_MobileChangeA";

    /**
     * Request code that onActivityResult matches to recognise the return from the OTP screen.
     */
    private static final int REQ_CONFIRM_MOBILE = 0xC0;

    private SmacAccountService mAccountService;
    private SmacAccount mAccount;

    private EditText mNewInput;
    private View mSaveButton;

    private TextView mErrorCurrent;
    private TextView mErrorNew;

    /**
     * One-shot flag: the keyboard is raised for the new-number field only on the first window
     * focus, not each time focus returns.
     */
    private boolean mShowKeyboard = true;
    /**
     * Set only in handleSuccess; onDismiss reads it to choose the result code.
     */
    private boolean updateSuccess = false;

    public MobileChangeActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);

        // This account supplies the current number shown, the number used in the same-number
        // check, and the card number and email sent in the later requests.
        mAccount = requireLoggedInAccount();

        setContentView(R.layout.accounts_activity_mobile_change_2);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        TextView currentMobileInput = findViewById(R.id.input_current);
        currentMobileInput.setText(mAccount.getPrefixedMobile());

        mNewInput = findAndSetupMobileField(R.id.input_new);

        mSaveButton = findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(v -> verifyNewMobileNumber());

        TextView consentText = findViewById(R.id.consent);
        WebContentUtils.setupConsentView(consentText, R.string.accounts_action_change_mobile);

        // separate error views; may be absent, in which case errors go on the field itself
        mErrorCurrent = findViewById(R.id.current_mobile_error);
        mErrorNew = findViewById(R.id.new_mobile_error);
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
     * Returns the message of the first failing rule, checked in this order: blank, not a valid
     * mobile number, ends with the account's current mobile. Null means the input passes. The
     * same-number message is looked up through getErrorText with a fallback string.
     */
    @Nullable
    private CharSequence checkNewMobileInput(CharSequence newMobile) {
        if (StringUtils.isBlank(newMobile)) {
            return getString(R.string.accounts_error_mobile_required_new);
        }
        if (!DataUtils.isValidMobileNumber(newMobile)) {
            return getString(R.string.error_mobile_invalid);
        }
        if (newMobile.toString().endsWith(mAccount.getMobile())) {
            return getErrorText("ERROR-400-10", getString(R.string.accounts_error_mobile_same));
        }
        return null;
    }

    /**
     * Checks one field and shows or clears its message. Returns true when an error was found, and
     * onEditorAction hands that value back as its handled flag.
     */
    @Override
    protected boolean checkInput(EditText field) {
        CharSequence error = checkNewMobileInput(getText(field));
        // The separate error views are used only when both exist; if either is missing, the
        // message goes on the field itself through setError.
        if (mErrorCurrent != null && mErrorNew != null) {
            if (field.getId() == R.id.input_current) {
                setErrorMessageAndDefaultDrawable(error, mErrorCurrent);
            } else {
                setErrorMessageAndDefaultDrawable(error, mErrorNew);
            }
        } else {
            setError(field, error);
        }
        return error != null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return checkInput((EditText) v);
    }

    private void verifyNewMobileNumber() {
        CharSequence input = getText(mNewInput);
        // A blank input is checked as typed, because "63" plus an empty string is not blank and
        // would skip the required-number message. Any other input is checked with the prefix, e.g.
        // typed "X" is checked as "63X".
        String newMobile = "63" + input;
        CharSequence error = checkNewMobileInput(StringUtils.isBlank(input) ? input : newMobile);
        if (error == null) {
            if (mErrorCurrent != null && mErrorNew != null) {
                setErrorMessageAndDefaultDrawable(null, mErrorCurrent);
                setErrorMessageAndDefaultDrawable(null, mErrorNew);
            } else {
                setError(mNewInput, null);
            }
            // The keyboard is hidden only if the field still has focus.
            if (getCurrentFocus() == mNewInput) {
                SoftKeyboard.hide(mNewInput);
            }
            startMobileVerificationActivity(newMobile);
        } else {
            if (mErrorCurrent != null && mErrorNew != null) {
                if (mNewInput.getId() == R.id.input_current) {
                    setErrorMessageAndDefaultDrawable(error, mErrorCurrent);
                } else {
                    setErrorMessageAndDefaultDrawable(error, mErrorNew);
                }
            } else {
                setError(mNewInput, error);
            }
            SoftKeyboard.show(mNewInput);
        }
    }

    private void startMobileVerificationActivity(String newMobile) {
        Intent intent = new Intent(this, MobileOtpActivity.class);
        // MobileOtpActivity needs CARD_NUMBER and MOBILE_NUMBER and throws if either is absent.
        // OtpFragment reads the title and message extras and shows them as given.
        intent.putExtra("smac.extra.CARD_NUMBER", mAccount.getPrimaryCard().getNumber());
        intent.putExtra("smac.extra.MOBILE_NUMBER", newMobile);
        intent.putExtra("smac.extra.PAGE_TITLE", getText(R.string.accounts_page_confirm_mobile));
        intent.putExtra("smac.extra.PAGE_MESSAGE", Html.fromHtml(getString(R.string.accounts_msg_confirm_mobile,
                DataUtils.maskMobileNumber(newMobile))));
        // False makes OtpFragment hide its alternate-way button, so its result-code-1 path is not
        // offered in this flow.
        intent.putExtra("smac.extra.SHOW_ANOTHER_WAY", false);
        startActivityForResult(intent, REQ_CONFIRM_MOBILE, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQ_CONFIRM_MOBILE) {
            if (resultCode == RESULT_OK) {
                // Any other result, including RESULT_CANCELED, leaves the form as it was. The
                // request is posted to the button's queue, so it runs on a later pass of the main
                // thread rather than inside the result callback.
                mSaveButton.post(this::changeMobileNumber);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changeMobileNumber() {
        // The number is rebuilt from the field's current text, so the request sends whatever the
        // field holds at this moment.
        enqueueCall(mAccountService.changeMobile(
                new MobileChangeRequestParams(mAccount.getEmail(), "63" + getText(mNewInput))));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call,
                                 @NonNull BaseMciResponse body) {
        // The stored logged-in account is replaced by a copy that carries the new prefixed number.
        updateLoggedInAccount(mAccount.newBuilder().mobile("63" + getText(mNewInput)).build());
        updateSuccess = true;
        MessageDialog.newInstance(R.string.accounts_msg_mobile_changed)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call,
                                     @NonNull BaseMciResponse body) {
        // Selecting the text lets the user type straight over the rejected number.
        mNewInput.selectAll();
        CharSequence error = getErrorText(body);
        if (mErrorCurrent != null && mErrorNew != null) {
            if (mNewInput.getId() == R.id.input_current) {
                setErrorMessageAndDefaultDrawable(error, mErrorCurrent);
            } else {
                setErrorMessageAndDefaultDrawable(error, mErrorNew);
            }
        } else {
            setError(mNewInput, error);
        }
        SoftKeyboard.show(mNewInput);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Finishes on every dismissal, reporting RESULT_OK only once handleSuccess has run.
        if (updateSuccess) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

}
