/*
 * Hosts OtpFragment for one email address and acts as its OtpService: the fragment asks for a code
 * to be generated or checked, and this activity sends the matching API call. Results go back to
 * the fragment found by the tag "OTP". The address comes from the required EMAIL extra. Calls are
 * tagged so the handlers know which request finished; only verify errors become a message for the
 * fragment, and other client errors go to the superclass.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import java.io.IOException;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.ui.BaseDgfApiActivity;

import retrofit2.Response;

public class EmailOtpActivity extends BaseDgfApiActivity<Void> implements OtpFragment.OtpService {

    private static final String TAG = "smac_EmailOtpA";

    private static final String FRAG_OTP = "OTP";

    /**
     * Tags let handleSuccess and handleClientError tell a generate call from a verify call.
     */
    private static final int TAG_GENERATE = 110;
    private static final int TAG_VERIFY = 192;

    private SmacAccountService mAccountService;
    private String mEmail;

    public EmailOtpActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mEmail = getIntent().getStringExtra(CheckpointExtras.EMAIL);
        // A missing extra fails at once, with the key as the exception message.
        if (mEmail == null) {
            throw new NullPointerException(CheckpointExtras.EMAIL);
        }
        setContentView(R.layout.accounts_activity_otp);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupToolbar();
    }

    private void setupToolbar() {
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A missing title extra gives 0, which hides the toolbar title, as in
        // BaseCheckpointActivity.
        int titleId = getIntent().getIntExtra(CheckpointExtras.ACTIVITY_TITLE_ID, 0);
        if (titleId == 0) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            setTitle(titleId);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.accounts_ic_otp_email;
    }

    @Override
    public int getResendLabelRes() {
        return R.string.accounts_label_resend_email;
    }

    @Override
    public void generateOtp() {
        DgfApiCall<Void> call = mAccountService.generateEmailOtp(mEmail);
        call.setTag(TAG_GENERATE);
        enqueueCall(call);
    }

    @Override
    public void verifyOtp(String otp) {
        DgfApiCall<Void> call = mAccountService.verifyEmailOtp(mEmail, otp);
        call.setTag(TAG_VERIFY);
        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull DgfApiCall call, @NonNull Void body) {
        if (call.getTag() == TAG_GENERATE) {
            getOtpFragment().onOtpGenerated();
        } else if (call.getTag() == TAG_VERIFY) {
            getOtpFragment().onOtpVerified();
        }
    }

    @Override
    protected void handleClientError(@NonNull DgfApiCall call, @NonNull Response response) {
        if (call.getTag() == TAG_VERIFY) {
            String errorMessage;
            try {
                // The error body is parsed as JSON and its "message" field is shown. If the body
                // is absent, unreadable, not JSON or lacks that field, the exception's own message
                // is shown instead.
                ResponseBody errorBody = Objects.requireNonNull(response.errorBody());
                errorMessage = new JSONObject(errorBody.string()).getString("message");
            } catch (NullPointerException | IOException | JSONException e) {
                errorMessage = e.getMessage();
            }
            getOtpFragment().onOtpVerificationFailed(errorMessage);
        } else {
            super.handleClientError(call, response);
        }
    }

    /**
     * Looks the fragment up by the FRAG_OTP tag on each call instead of keeping a reference.
     */
    private OtpFragment getOtpFragment() {
        return (OtpFragment) getSupportFragmentManager().findFragmentByTag(FRAG_OTP);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // If no parent activity handles up navigation, finishing makes the up arrow act like back.
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }
}
