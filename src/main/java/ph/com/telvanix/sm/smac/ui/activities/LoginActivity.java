/*
 * Signs a user in with two chained requests: login with email and PIN, then, after that succeeds,
 * a request for the account's data. handleSuccess tells the replies apart by response type and
 * builds one SmacAccount from both, so the login reply must arrive first to create the builder.
 * When the account-data reply arrives, the built account is stored as the logged-in account and
 * the settings screen is started.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.AccountDataRequestParams;
import ph.com.telvanix.smac.accounts.api.model.AccountDataResponse;
import ph.com.telvanix.smac.accounts.api.model.LoginRequestParams;
import ph.com.telvanix.smac.accounts.api.model.LoginResponse;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;

public class LoginActivity extends BaseMciFormActivity<BaseMciResponse>
        implements View.OnClickListener {

    private static final String TAG = "smac_LoginA";

    private SmacAccountService mAccountService;

    private EditText mEmailInput;

    private EditText mPasswordInput;

    private View mButton;

    /**
     * Created by the login reply and completed by the account-data reply; null until a login
     * succeeds.
     */
    private SmacAccount.Builder mSmacAccount;

    public LoginActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);

        setContentView(R.layout.activity_login);
        setProgressIndicator(R.id.overlay_throbber);

        mEmailInput = findAndSetupEmailField(R.id.input_email);
        mPasswordInput = findAndSetupPasswordField(R.id.input_password);

        mButton = findViewById(R.id.btn_action);
        mButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The password field's text is sent as the PIN.
        login(getText(mEmailInput), getText(mPasswordInput));
    }

    private void login(String email, String pin) {
        MciApiCall<LoginResponse> call = mAccountService.login(new LoginRequestParams(email, pin));
        enqueueCall(call);
    }

    private void retrieveAccountData(String email) {
        MciApiCall<AccountDataResponse> call = mAccountService
                .getAccountData(new AccountDataRequestParams(email));
        enqueueCall(call);
    }

    @Override
    protected boolean checkInput(EditText view) {
        return false;
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse data) {
        if (data instanceof LoginResponse) {
            LoginResponse responseData = (LoginResponse) data;
            LoginResponse.AccountDetails details = responseData.getAccountDetails();

            // Each login reply starts a new builder, discarding fields from any earlier attempt.
            mSmacAccount = new SmacAccount.Builder();
            mSmacAccount.email(responseData.getEmail());
            mSmacAccount.mobile(details.getMobile());
            // The stored password comes from the login response, not from the typed text.
            mSmacAccount.password(responseData.getPassword());
            mSmacAccount.primaryCardNumber(details.getPrimaryCardNumber());
            mSmacAccount.securityPreference(details.getSecurityPreference());
            mSmacAccount.securityQuestions(details.isWithSecurityQuestions());
            mSmacAccount.notificationFlags(details.getNotificationFlags());

            // Requested with the email field's current text, not the email in the response.
            retrieveAccountData(getText(mEmailInput));
        } else if (data instanceof AccountDataResponse) {
            AccountDataResponse responseData = (AccountDataResponse) data;
            // Relies on the builder made by the preceding login reply; an account-data reply
            // without one would throw NullPointerException here.
            mSmacAccount.emailVerified(responseData.isEmailVerified());
            mSmacAccount.displayVirtualCard(responseData.shouldDisplayVirtualCard());
            mSmacAccount.cards(responseData.getCards());

            // Only at this point does the account become the logged-in one used elsewhere, such as
            // the FAQ greeting.
            AppController.getAccountManager().setLoggedInAccount(mSmacAccount.build());

            // This activity is not finished, so it remains in the back stack under the settings
            // screen.
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the editor action unconsumed, so the default handling for it
        // applies.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
