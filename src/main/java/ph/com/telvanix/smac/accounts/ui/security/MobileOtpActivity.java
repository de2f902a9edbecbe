/*
 * Hosts the one-time-code step that confirms a mobile number and serves as the OtpService for the
 * OtpFragment tagged "OTP". The fragment asks for codes through generateOtp and verifyOtp. Each
 * request is tagged, so the shared success and client-error handlers can pass the response back to
 * the matching fragment callback. The card and mobile numbers come from the starting intent and
 * are sent with both requests.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.security.OtpGenRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.OtpVerRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;

public class MobileOtpActivity extends BaseMciApiActivity<BaseMciResponse>
        implements OtpFragment.OtpService {
    private static final String TAG = "smac_MobileOtpA";

    /**
     * Tags set on each call; the handlers compare them to tell generation responses from
     * verification responses.
     */
    private static final int TAG_GENERATE = 0x6E;
    private static final int TAG_VERIFY = 0xC0;

    private static final String FRAG_OTP = "OTP";

    private SmacAccountService mAccountService;
    private String mCardNo;
    private String mMobileNo;

    public MobileOtpActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountService = AppController.getApiService(SmacAccountService.class);

        mCardNo = getIntent().getStringExtra("smac.extra.CARD_NUMBER");
        mMobileNo = getIntent().getStringExtra("smac.extra.MOBILE_NUMBER");
        // Both extras are required; starting this screen without them fails at once instead of
        // sending requests with missing values.
        if (mCardNo == null || mMobileNo == null) {
            throw new NullPointerException("One or more of the required EXTRAs are missing");
        }

        // The value stored is whatever DataUtils.extractMobileNumber returns for the extra, and
        // that value goes into both request bodies.
        mMobileNo = DataUtils.extractMobileNumber(mMobileNo);

        setContentView(R.layout.accounts_activity_otp);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupToolbar();
    }

    private void setupToolbar() {
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing TITLE_ID reads as 0, which hides the title; MobileChangeActivity passes none,
        // so that flow shows no toolbar title.
        int titleRes = getIntent().getIntExtra("smac.extra.TITLE_ID", 0);
        if (titleRes == 0) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            setTitle(titleRes);
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.accounts_ic_otp_mobile;
    }

    @Override
    public int getResendLabelRes() {
        return R.string.accounts_label_resend_sms;
    }

    @Override
    public void generateOtp() {
        MciApiCall<BaseMciResponse> call = mAccountService
                .generateMobileOtp(new OtpGenRequestParams(mCardNo, mMobileNo));
        call.setTag(TAG_GENERATE);
        enqueueCall(call);
    }

    @Override
    public void verifyOtp(String code) {
        MciApiCall<BaseMciResponse> call = mAccountService
                .verifyMobileOtp(new OtpVerRequestParams(mCardNo, mMobileNo, code));
        call.setTag(TAG_VERIFY);
        enqueueCall(call);
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call,
                                 @NonNull BaseMciResponse body) {
        // A response carrying neither tag is ignored.
        if (call.getTag() == TAG_GENERATE) {
            getOtpFragment().onOtpGenerated();
        } else if (call.getTag() == TAG_VERIFY) {
            getOtpFragment().onOtpVerified();
        }
    }

    @Override
    protected void handleClientError(@NonNull MciApiCall call,
                                     @NonNull BaseMciResponse body) {
        // Only verification failures are shown in the fragment; a failed generation falls back to
        // the base class's handling.
        if (call.getTag() == TAG_VERIFY) {
            getOtpFragment().onOtpVerificationFailed(getErrorText(body));
        } else {
            super.handleClientError(call, body);
        }
    }

    /**
     * Returns null if no fragment with the "OTP" tag is attached, in which case the callers here
     * throw on the method call.
     */
    private OtpFragment getOtpFragment() {
        return (OtpFragment) getSupportFragmentManager().findFragmentByTag(FRAG_OTP);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes when the base class does not handle up navigation, and always reports the event
        // as handled.
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }

}
