/*
 * Recovers an account's email from its card number. The card field is formatted as it is typed,
 * Continue is enabled only while the number is valid, and a tap sends the digits to the account
 * service. A success response supplies the email, mobile, security preference and
 * security-question flag, which go with the card digits to EmailRecoveryCheckpointActivity,
 * started for a result. When that activity returns RESULT_OK, the login screen is opened with the
 * recovered email. A client error shows the server's message under the field and keeps the button
 * off until the next edit.
 */
package ph.com.telvanix.smac.accounts.ui.recovery;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.recovery.EmailRecoveryRequestParams;
import ph.com.telvanix.smac.accounts.api.model.recovery.RecoveryResponse;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.utils.CardNumberFormatter;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;

public class EmailRecoveryActivity extends BaseMciApiActivity<RecoveryResponse>
        implements TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = "smac_EmailRecoveryA";

    private SmacAccountService mAccountService;
    private EditText mCardNumberInput;
    private TextView mCardNumberErrorView;
    private View mActionButton;
    /**
     * Email from the last successful response, passed to the login screen once the checkpoint
     * succeeds.
     */
    private String mEmail;
    private boolean mShowKeyboard = true;

    public EmailRecoveryActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);

        setContentView(R.layout.accounts_activity_email_recovery);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);

        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        mCardNumberInput = findViewById(R.id.input_card_number);
        mCardNumberErrorView = findViewById(R.id.error_card_number);
        mActionButton = findViewById(R.id.btn_continue);

        mCardNumberInput.addTextChangedListener(this);
        mCardNumberInput.setOnEditorActionListener(this);
        // Because the field is formatted, both the request and the checkpoint read it through
        // getCardNumberInput rather than as raw text.
        CardNumberFormatter.attachTo(mCardNumberInput);

        mActionButton.setOnClickListener(view -> recoverEmail());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // First focus only; later focus changes, such as returning from the checkpoint, leave the
        // keyboard alone.
        if (hasFocus && mShowKeyboard) {
            SoftKeyboard.show(mCardNumberInput);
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
        mCardNumberErrorView.setVisibility(View.INVISIBLE);
        // Validity is checked on the field's full text as displayed, not on the extracted digits;
        // a valid edit also re-enables the button after a client error.
        mActionButton.setEnabled(DataUtils.isValidCardNumber(s));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes every IME action, so only the button sends the request.
        return true;
    }

    private void recoverEmail() {
        mCardNumberErrorView.setVisibility(View.INVISIBLE);
        SoftKeyboard.hide(mCardNumberInput);
        enqueueCall(mAccountService.recoverEmail(new EmailRecoveryRequestParams(getCardNumberInput())));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull RecoveryResponse response) {
        // The email is stored after the checkpoint is started, but the checkpoint's result comes
        // later, so mEmail is set by the time onActivityResult reads it.
        String email = response.getMemberDetails().getEmail();
        startIdentityVerificationActivity(email, response.getMemberDetails().getMobile(),
                response.getAccountDetails().getSecurityPreference(), response.getAccountDetails().isWithSecurityQuestions());
        mEmail = email;
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call, @NonNull BaseMciResponse response) {
        // Selecting all the text lets the next keystroke replace the rejected number and trigger
        // afterTextChanged, which clears the error.
        mCardNumberInput.selectAll();
        setError(mCardNumberErrorView, getErrorText(response));
        mActionButton.setEnabled(false);
        SoftKeyboard.show(mCardNumberInput);
    }

    private void startIdentityVerificationActivity(String email, String mobileNumber, int securityPreference, boolean withSecurityQuestions) {
        Intent intent = new Intent(this, EmailRecoveryCheckpointActivity.class);
        // The card number is read from the field again, through the same extraction the request
        // used.
        intent.putExtra("smac.extra.CARD_NUMBER", getCardNumberInput());
        intent.putExtra("smac.extra.EMAIL", email);
        intent.putExtra("smac.extra.MOBILE_NUMBER", mobileNumber);
        intent.putExtra("smac.extra.SECURITY_PREFERENCE", securityPreference);
        intent.putExtra("smac.extra.WITH_SECURITY_QUESTION", withSecurityQuestions);
        startActivityForResult(intent, REQ_RECOVER_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQ_RECOVER_ACCOUNT) {
            // Other result codes do nothing and keep this screen open.
            if (resultCode == RESULT_OK) {
                AppController.goToLoginScreen(this, mEmail);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String getCardNumberInput() {
        // Both the request and the checkpoint extra come from this method, so they match for the
        // same field text.
        return DataUtils.extractDigits(mCardNumberInput.getText());
    }

    /**
     * Used only to recognise this activity's own checkpoint result in onActivityResult.
     */
    private static final int REQ_RECOVER_ACCOUNT = 2764;
}
