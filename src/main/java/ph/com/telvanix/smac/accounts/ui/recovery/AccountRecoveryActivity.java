/*
 * Starts account recovery from an email address. Continue is enabled only while the typed address
 * is valid, and a tap sends it to the account service. A success response supplies the card
 * number, mobile, security preference and security-question flag, which go to
 * AccountRecoveryCheckpointActivity, started for a result. When that activity returns RESULT_OK,
 * PasswordResetActivity opens with the same email and the first name kept from the response. A
 * client error shows the server's message under the field and keeps the button off until the text
 * changes.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.chromium.chrome.browser.omnibox.AutocompleteInput;
import org.chromium.chrome.browser.omnibox.EmailAutocompleter;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.recovery.AccountRecoveryRequestParams;
import ph.com.telvanix.smac.accounts.api.model.recovery.RecoveryResponse;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.utils.LowercaseFilter;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;

public class AccountRecoveryActivity extends BaseMciApiActivity<RecoveryResponse>
        implements TextWatcher, TextView.OnEditorActionListener {
    private static final String TAG = "smac_AccountRecoveryA";

    private SmacAccountService mAccountService;
    private AutocompleteInput mEmailInput;
    private TextView mEmailErrorView;
    private View mActionButton;
    /**
     * First name from the recovery response, held until the checkpoint returns so it can be passed
     * to PasswordResetActivity, which throws at startup without it; it is saved and restored with
     * instance state.
     */
    private String mFirstName;
    /**
     * Cleared after first use, so the keyboard opens only the first time the window gains focus
     * and not when the user comes back from the checkpoint.
     */
    private boolean mShowKeyboard = true;

    public AccountRecoveryActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);

        setContentView(R.layout.accounts_activity_account_recovery);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);

        // Runs after setToolbar because it dereferences getSupportActionBar() through
        // requireNonNull, which would throw if no toolbar had been set.
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        mEmailInput = findViewById(R.id.input_email);
        mEmailErrorView = findViewById(R.id.error_email);
        mActionButton = findViewById(R.id.btn_continue);

        mEmailInput.addAutocompleteListener(EmailAutocompleter.getDefaultInstance());
        mEmailInput.addTextChangedListener(this);
        // ArrayUtils.add returns a new array with the lowercase filter appended, so any filters
        // already on the field are kept and run before it.
        mEmailInput.setFilters(ArrayUtils.add(mEmailInput.getFilters(), LowercaseFilter.getInstance(Locale.US)));
        mEmailInput.setOnEditorActionListener(this);

        mActionButton.setOnClickListener(view -> recoverAccount());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mShowKeyboard) {
            SoftKeyboard.show(mEmailInput);
            mShowKeyboard = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // intentional
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // intentional
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides an earlier server error, and the button follows the validity of the
        // current text, which also turns it back on after handleClientError disabled it.
        mEmailErrorView.setVisibility(View.INVISIBLE);
        mActionButton.setEnabled(DataUtils.isValidEmailAddress(s));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every IME action, so the keyboard's action key does nothing and
        // the request is sent only from the button.
        return true;
    }

    private void recoverAccount() {
        mEmailErrorView.setVisibility(View.INVISIBLE);
        SoftKeyboard.hide(mEmailInput);
        // The field is read here for the request and read again when the checkpoint and the reset
        // screen are started, so those extras carry whatever the field holds at each of those
        // moments.
        enqueueCall(mAccountService.recoverAccount(new AccountRecoveryRequestParams(getText(mEmailInput))));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull RecoveryResponse response) {
        // The checkpoint is started before mFirstName is assigned; its result only arrives later
        // through onActivityResult, by which time the name is stored.
        startIdentityVerificationActivity(response.getMemberDetails().getPrimaryCardNumber(),
                response.getMemberDetails().getMobile(), response.getAccountDetails().getSecurityPreference(),
                response.getAccountDetails().isWithSecurityQuestions());
        mFirstName = response.getMemberDetails().getFirstName();
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {
        // Selecting all the text lets the next keystroke replace the rejected address, and that
        // edit runs afterTextChanged, which hides the error and recomputes the button.
        mEmailInput.selectAll();
        setError(mEmailErrorView, getErrorText(response));
        mActionButton.setEnabled(false);
        SoftKeyboard.show(mEmailInput);
    }

    private void startIdentityVerificationActivity(String cardNumber, String mobileNumber, int securityPreference, boolean withSecurityQuestions) {
        Intent intent = new Intent(this, AccountRecoveryCheckpointActivity.class);
        intent.putExtra("smac.extra.CARD_NUMBER", cardNumber);
        intent.putExtra("smac.extra.EMAIL", getText(mEmailInput));
        intent.putExtra("smac.extra.MOBILE_NUMBER", mobileNumber);
        intent.putExtra("smac.extra.SECURITY_PREFERENCE", securityPreference);
        intent.putExtra("smac.extra.WITH_SECURITY_QUESTION", withSecurityQuestions);
        // The request code lets onActivityResult tell this result apart from the ones passed on to
        // the base class.
        startActivityForResult(intent, REQ_RECOVER_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQ_RECOVER_ACCOUNT) {
            // Any other result code, such as a cancelled checkpoint, leaves the user on this
            // screen with nothing changed.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, PasswordResetActivity.class);
                intent.putExtra("smac.extra.EMAIL", getText(mEmailInput));
                intent.putExtra(PasswordResetActivity.EXTRA_FIRST_NAME, mFirstName);
                startActivity(intent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        // Saving the first name lets a recreated activity still hand it on when the checkpoint
        // result comes back.
        state.putString(SS_FIRST_NAME, mFirstName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        mFirstName = state.getString(SS_FIRST_NAME);
    }

    private static final String SS_FIRST_NAME = "smac.state.FIRST_NAME";
    private static final int REQ_RECOVER_ACCOUNT = 2764;
}
