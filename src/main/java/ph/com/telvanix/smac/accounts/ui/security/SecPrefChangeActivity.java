/*
 * Lets the user pick a security preference from a radio group. Each button's tag holds the
 * preference number as a decimal string. A change is sent as soon as the selection differs from
 * the stored value. Choosing option 1 without security questions set up first opens the setup
 * dialog, then SecQuestionChangeActivity. Every failure, cancel or declined setup calls
 * restoreSecPref, which resets the selection to the stored preference without firing the listener.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.security.SecPrefChangeRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.ui.MessageDialog;

import retrofit2.Response;

public class SecPrefChangeActivity extends BaseMciApiActivity<BaseMciResponse>
        implements RadioGroup.OnCheckedChangeListener, SecQuestionSetupDialog.Listener, DialogInterface.OnDismissListener {

    private static final String TAG = "smac_SecPrefChangeA";

    private static final int REQ_SETUP_SECURITY_QUESTIONS = 5;

    private SmacAccountService mAccountService;

    /**
     * Replaced after setup returns and after a successful change, so selections are compared with
     * the latest stored preference.
     */
    private SmacAccount mAccount;

    private RadioGroup mOptionsGroup;

    public SecPrefChangeActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mAccount = requireLoggedInAccount();
        setContentView(R.layout.accounts_activity_secpref_change);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar())
               .setDisplayShowTitleEnabled(false);

        mOptionsGroup = findViewById(R.id.options);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Restoring here also registers the checked-change listener for the first time, so the
        // initial check does not send a request.
        restoreSecPref();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int selectedSecPref = getSelectedSecPref();
        // Nothing is sent when the selection already equals the stored preference.
        if (selectedSecPref != mAccount.getSecurityPreference()) {
            // Option 1 needs security questions. Without them the setup dialog appears, and its
            // cancel path restores the old selection.
            if (selectedSecPref == 1 && !mAccount.isWithSecurityQuestions()) {
                SecQuestionSetupDialog.newInstance().show(getSupportFragmentManager(), null);
            }
            else {
                changeSecPref();
            }
        }
    }

    @Override
    public void onSetupSecurityQuestions() {
        Intent intent = new Intent(this, SecQuestionChangeActivity.class);
        startActivityForResult(intent, REQ_SETUP_SECURITY_QUESTIONS);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // do nothing
    }

    @Override
    public void onSetupCanceled() {
        restoreSecPref();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQ_SETUP_SECURITY_QUESTIONS) {
            // Read again from the logged-in account so that changes stored while the setup screen
            // ran, such as newly set questions, are picked up.
            mAccount = requireLoggedInAccount();
            // Posted so the change or restore runs after onActivityResult returns. Any result
            // other than RESULT_OK puts the old selection back.
            mOptionsGroup.post(resultCode == RESULT_OK ? this::changeSecPref : this::restoreSecPref);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void changeSecPref() {
        SecPrefChangeRequestParams requestParams = new SecPrefChangeRequestParams(mAccount.getEmail(), getSelectedSecPref());
        enqueueCall(mAccountService.changeSecurityPreference(requestParams));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        SmacAccount account = mAccount.newBuilder()
                                      .securityPreference(getSelectedSecPref())
                                      .build();
        // The field is updated as well as the stored account, so the next selection is compared
        // with the new value.
        mAccount = account;
        updateLoggedInAccount(account);

        MessageDialog dialog = MessageDialog.newInstance(R.string.accounts_msg_secpref_changed);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        // Every error path, and a cancelled retry, puts the radio group back to the stored
        // preference so it never shows a value the server did not accept.
        super.handleClientError(apiCall, apiResponse);
        restoreSecPref();
    }

    @Override
    protected void handleServerError(@NonNull MciApiCall apiCall, @NonNull Response serverResponse) {
        super.handleServerError(apiCall, serverResponse);
        restoreSecPref();
    }

    @Override
    protected void handleUnexpectedError(@NonNull MciApiCall apiCall, @NonNull CharSequence errorMessage) {
        super.handleUnexpectedError(apiCall, errorMessage);
        restoreSecPref();
    }

    @Override
    public void onRetryCanceled() {
        super.onRetryCanceled();
        restoreSecPref();
    }

    /**
     * Expects a checked button whose tag parses as an integer; for example, tag "2" gives 2.
     */
    private int getSelectedSecPref() {
        int checkedId = mOptionsGroup.getCheckedRadioButtonId();
        RadioButton checkedButton = mOptionsGroup.findViewById(checkedId);
        String tag = (String) checkedButton.getTag();
        return Integer.parseInt(tag);
    }

    private void restoreSecPref() {
        // The listener is detached while checking in code, so this reset does not call
        // onCheckedChanged and send a request.
        mOptionsGroup.setOnCheckedChangeListener(null);
        int secPref = mAccount.getSecurityPreference();
        // security questions preferred but not set up: fall back to option 2
        if (secPref == 1 && !mAccount.isWithSecurityQuestions())
            secPref = 2;
        // For example, a stored preference of 1 with no questions set up selects the button tagged
        // "2".
        RadioButton button = mOptionsGroup.findViewWithTag(Integer.toString(secPref));
        mOptionsGroup.check(button.getId());
        mOptionsGroup.setOnCheckedChangeListener(this);
    }

}
