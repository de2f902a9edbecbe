/*
 * Runs the one-time-code screen: it requests a code, counts down before a resend is allowed,
 * limits resends, and sends a six-digit entry for verification. The host found in onAttach
 * supplies the icon, the resend label and the actual generate and verify calls. It reports back
 * through onOtpGenerated, onOtpVerified and onOtpVerificationFailed. The PIN field stays disabled
 * from each generation request until onOtpGenerated enables it again, and the Verify button is
 * enabled only while the entry has exactly six characters. Texts and flags come from the host
 * activity's intent extras.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.poovam.pinedittextfield.PinField;

import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.TooltipPopper;
import ph.com.telvanix.smac.core.ui.BaseActivity;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.widgets.ProgressButton;

public class OtpFragment extends Fragment implements TextWatcher,
        TextView.OnEditorActionListener {

    /**
     * Number of resends allowed after the first code; the last resend still requests a code but
     * then turns the button into an error tooltip.
     */
    private static final int MAX_GENERATION_ATTEMPTS = 3;
    private static final int MIN_GENERATION_INTERVAL = 30; // secs
    private static final int OTP_LENGTH = 6; // chars

    public interface OtpService {
        @DrawableRes
        int getIconRes();

        @StringRes
        int getResendLabelRes();

        void generateOtp();

        void verifyOtp(String otp);
    }

    private PinField mPinCodeInput;
    private TextView mPinErrorView;
    private ProgressButton mResendButton;
    private Button mVerifyButton;

    private OtpService mOtpService;

    private int mOriginalFieldColor;

    /**
     * Ticks once per second on the resend button's queue. Starting from MIN_GENERATION_INTERVAL +
     * 1 = 31, the first run shows 30 and each later run one less. The run that reaches 0 restores
     * the plain label and enables the button instead of scheduling another tick.
     */
    private final Runnable mCountdownTask = new Runnable() {
        @Override
        public void run() {
            mCountDownSecsLeft--;
            if (mCountDownSecsLeft == 0) {
                mResendButton.setText(R.string.accounts_action_resend_code);
                mResendButton.setEnabled(true);
            } else {
                String gap = getString(R.string.accounts_action_resend_code_countdown,
                        mCountDownSecsLeft);
                mResendButton.setText(Html.fromHtml(gap));
                mResendButton.postDelayed(this, 1000);
            }
        }
    };

    private int mCountDownSecsLeft;
    private int mResendAttemptsLeft = MAX_GENERATION_ATTEMPTS;

    /**
     * Trace with MAX_GENERATION_ATTEMPTS = 3: the first two taps leave 2 and then 1 attempts and
     * regenerate with a new countdown. The third tap leaves 0 and regenerates without a countdown.
     * It then greys the button, adds an error icon and swaps this listener for a TooltipPopper
     * holding the limit message, so later taps no longer reach this listener.
     */
    private final View.OnClickListener mResendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPinCodeInput.setHighlightPaintColor(mOriginalFieldColor);
            mPinCodeInput.setText("");
            mPinErrorView.setText("");
            mResendAttemptsLeft--;
            if (mResendAttemptsLeft > 0) {
                generateOtp(true);
            } else {
                generateOtp(false);
                mResendButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.drawable.ic_error_inline, 0);
                mResendButton.setTextColor(ContextCompat.getColor(v.getContext(),
                        R.color.button_text_disabled));
                CharSequence error = BaseActivity.getErrorText("ERROR-400-07",
                        getString(R.string.accounts_error_otp));
                mResendButton.setOnClickListener(new TooltipPopper(error));
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The service is looked up in order: target fragment, parent fragment, then activity, and
        // the first one that implements OtpService is used. A host with none fails here instead of
        // at first use.
        if (getTargetFragment() instanceof OtpService) {
            mOtpService = (OtpService) getTargetFragment();
        } else if (getParentFragment() instanceof OtpService) {
            mOtpService = (OtpService) getParentFragment();
        } else if (getActivity() instanceof OtpService) {
            mOtpService = (OtpService) getActivity();
        } else {
            throw new ClassCastException("Caller must implement "
                    + OtpService.class.getName());
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The host activity's intent must carry extras; a missing title or message extra leaves
        // that view empty.
        Bundle params = Objects.requireNonNull(requireActivity().getIntent().getExtras());
        CharSequence pageTitle = params.getCharSequence("smac.extra.PAGE_TITLE");
        CharSequence pageMessage = params.getCharSequence("smac.extra.PAGE_MESSAGE");

        View root = inflater.inflate(R.layout.accounts_fragment_otp, container, false);

        ImageView iconView = root.findViewById(android.R.id.icon);
        iconView.setImageResource(mOtpService.getIconRes());

        TextView titleText = root.findViewById(android.R.id.title);
        titleText.setText(pageTitle);

        TextView messageText = root.findViewById(android.R.id.message);
        messageText.setText(pageMessage);

        TextView resendLabel = root.findViewById(android.R.id.text1);
        resendLabel.setText(mOtpService.getResendLabelRes());

        mPinCodeInput = root.findViewById(R.id.input_pin_code);
        mPinErrorView = root.findViewById(R.id.error_pin_code);
        mResendButton = root.findViewById(R.id.btn_resend_code);
        mVerifyButton = root.findViewById(R.id.btn_verify);

        mPinCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        mPinCodeInput.addTextChangedListener(this);
        mPinCodeInput.setOnEditorActionListener(this);

        mResendButton.setOnClickListener(mResendClickListener);
        mVerifyButton.setOnClickListener(v -> verifyOtp());

        setupAlternateWayButton(root.findViewById(R.id.btn_alternate_way));

        // Saved after inflation so that error colouring can later be undone by restoring this
        // value.
        mOriginalFieldColor = mPinCodeInput.getFieldColor();

        return root;
    }

    private void setupAlternateWayButton(View wayButton) {
        Bundle extras = Objects.requireNonNull(requireActivity().getIntent().getExtras());
        // Defaults to true, so a host that does not set the flag shows the button.
        boolean showAnotherWay = extras.getBoolean("smac.extra.SHOW_ANOTHER_WAY", true);
        if (showAnotherWay) {
            wayButton.setVisibility(View.VISIBLE);
            wayButton.setOnClickListener(v -> {
                Intent data = new Intent();
                // Result code 1 with SHOW_RESEND_ERROR tells the host whether the resends were all
                // used up.
                boolean showResendError = mResendAttemptsLeft <= 0;
                data.putExtra("smac.extra.SHOW_RESEND_ERROR", showResendError);
                requireActivity().setResult(1, data);
                requireActivity().finish();
            });
        } else {
            wayButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Requests a code and starts the countdown each time view state is restored, which
        // includes the first creation of the view.
        generateOtp(true);
    }

    @Override
    public void onDestroyView() {
        // The pending countdown must be removed before the views are nulled, or a later tick would
        // use a null button.
        mResendButton.removeCallbacks(mCountdownTask);
        super.onDestroyView();

        mPinCodeInput = null;
        mPinErrorView = null;
        mResendButton = null;
        mVerifyButton = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is skipped, so clearing by generateOtp or the resend handler leaves the field
        // colour, error view and buttons as those methods set them.
        if (s.length() > 0) {
            mPinCodeInput.setFieldColor(mOriginalFieldColor);
            mPinErrorView.setVisibility(View.INVISIBLE);
            mVerifyButton.setEnabled(s.length() == OTP_LENGTH);
        }
    }

    /**
     * Resets the field and the Verify button, hides the keyboard and asks the host for a code.
     * With waitBeforeEnablingResend it disables the resend button and queues the countdown.
     * Setting the counter after posting still works, because the posted task runs only after this
     * method returns.
     */
    private void generateOtp(boolean waitBeforeEnablingResend) {
        mPinCodeInput.setHighlightPaintColor(mOriginalFieldColor);
        mPinCodeInput.setEnabled(false);
        mPinCodeInput.setText("");
        mPinErrorView.setVisibility(View.INVISIBLE);
        mVerifyButton.setEnabled(false);
        SoftKeyboard.hide(mPinCodeInput);
        mOtpService.generateOtp();
        if (waitBeforeEnablingResend) {
            mResendButton.post(mCountdownTask);
            mResendButton.setEnabled(false);
            mCountDownSecsLeft = MIN_GENERATION_INTERVAL + 1;
        }
    }

    private void verifyOtp() {
        SoftKeyboard.hide(mPinCodeInput);
        mOtpService.verifyOtp(String.valueOf(mPinCodeInput.getText()));
    }

    /**
     * Called by the host once a code has been sent; only here does the PIN field become editable
     * again.
     */
    public void onOtpGenerated() {
        mPinCodeInput.setEnabled(true);
        SoftKeyboard.show(mPinCodeInput);
    }

    /**
     * Ends the host activity with RESULT_OK; for MobileChangeActivity that result triggers the
     * actual number change.
     */
    public void onOtpVerified() {
        requireActivity().setResult(Activity.RESULT_OK);
        requireActivity().finish();
    }

    /**
     * Shows the field in the error colour and disables Verify; the next edit restores the colour,
     * and Verify comes back at six characters.
     */
    public void onOtpVerificationFailed(CharSequence error) {
        mPinCodeInput.setFieldColor(ContextCompat.getColor(requireContext(), R.color.text_error));
        BaseActivity.setError(mPinErrorView, error);
        mVerifyButton.setEnabled(false);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Consumes every editor action, so the keyboard's action key does not submit the code;
        // verification starts only from the Verify button.
        return true;
    }

}
