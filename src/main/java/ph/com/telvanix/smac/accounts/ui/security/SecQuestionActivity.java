/*
 * Asks a security question for the email passed in the intent and checks the user's answer with
 * the server. A question is fetched on start and on each tap of the new-question button. The fetch
 * repeats while the server returns id 0 or the current id. Verify sends the question id and
 * answer: a correct answer finishes with RESULT_OK, and a wrong one shows an error and disables
 * verify until the answer is edited. The response type tells the two calls apart in the success
 * and client-error handlers. The alternate-way button is hidden, shows an error tooltip, or
 * finishes with result 1, depending on intent extras.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.TooltipPopper;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionResponse;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionVerRequestParams;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.ui.BaseMciApiActivity;
import ph.com.telvanix.smac.core.utils.AsciiFilter;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;

public class SecQuestionActivity extends BaseMciApiActivity<BaseMciResponse>
        implements TextWatcher, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "smac_SecQuestionA";

    private SmacAccountService mAccountService;
    private String mEmail;
    /**
     * -1 until the first question arrives. The id is sent with the answer and used to detect a
     * repeated question.
     */
    private int mQuestionId = -1;

    private TextView mQuestionView;
    private EditText mAnswerInput;
    private TextView mAnswerErrorView;
    private Button mVerifyButton;

    public SecQuestionActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class);
        mEmail = getIntent().getStringExtra("smac.extra.EMAIL");
        // The email is required; without it the screen fails at creation.
        if (mEmail == null)
            throw new NullPointerException("smac.extra.EMAIL");
        setContentView(R.layout.accounts_activity_security_question);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void setupToolbar() {
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    }

    private void setupAlternateWayButton() {
        Bundle extras = Objects.requireNonNull(getIntent()
                                                   .getExtras());
        // Both extras fall back to defaults when absent: the button is shown, and the resend error
        // is off.
        boolean showAnotherWay = extras.getBoolean("smac.extra.SHOW_ANOTHER_WAY", true);
        boolean showResendError = extras.getBoolean("smac.extra.SHOW_RESEND_ERROR", false);
        TextView alternateWayButton = findViewById(R.id.btn_alternate_way);
        if (showAnotherWay) {
            alternateWayButton.setVisibility(View.VISIBLE);
            if (showResendError) {
                // append an error indicator on the side the text ends
                CharSequence text = alternateWayButton.getText();
                SpannableStringBuilder newText = new SpannableStringBuilder(text);
                ImageSpan indicatorSpan = new ImageSpan(this, R.drawable.ic_error_inline, ImageSpan.ALIGN_BASELINE);
                // In right-to-left layout two spaces go at the start and the icon covers the
                // first. Otherwise two spaces are appended and the icon covers the second, keeping
                // one space as a gap. For example, text of length 10 gets spaces at 10 and 11, and
                // the span covers 11 to 12.
                if (alternateWayButton.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    newText.insert(0, "  ");
                    newText.setSpan(indicatorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                else {
                    int length = newText.length();
                    newText.insert(length, "  ");
                    newText.setSpan(indicatorSpan, length + 1, length + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                alternateWayButton.setText(newText);
                // The button is greyed out and tapping it only shows a tooltip. Its text comes
                // from getErrorText for that code and the accounts_error_otp string.
                alternateWayButton.setTextColor(ContextCompat.getColor(this, R.color.button_text_disabled));
                CharSequence errorMessage = getErrorText("ERROR-400-07", getString(R.string.accounts_error_otp));
                alternateWayButton.setOnClickListener(new TooltipPopper(errorMessage));
            }
            else {
                alternateWayButton.setOnClickListener(v -> {
                    // Result 1 tells the caller to use another verification method;
                    // PasswordChangeActivity answers it by starting mobile OTP.
                    setResult(1);
                    finish();
                });
            }
        }
        else {
            alternateWayButton.setVisibility(View.GONE);
        }
    }

    private void setupViews() {
        setupToolbar();

        mQuestionView = findViewById(R.id.question);

        mAnswerInput = findViewById(R.id.input_answer);
        mAnswerErrorView = findViewById(R.id.error_answer);

        mVerifyButton = findViewById(R.id.btn_verify);

        mAnswerInput.addTextChangedListener(this);
        // The ASCII filter is appended to the existing input filters rather than replacing them.
        mAnswerInput.setFilters(ArrayUtils.add(mAnswerInput.getFilters(), AsciiFilter.getInstance()));
        // onEditorAction consumes every action, so the keyboard's action key never submits the
        // answer.
        mAnswerInput.setOnEditorActionListener(this);

        ColorStateList buttonColors = AppCompatResources.getColorStateList(this, R.color.design_tint_password_toggle);

        CheckBox togglePassword = findViewById(R.id.toggle_password);
        togglePassword.setButtonTintList(buttonColors);
        togglePassword.setOnCheckedChangeListener(this);

        mVerifyButton.setOnClickListener(v -> verifyAnswer());
        findViewById(R.id.btn_new_question).setOnClickListener(v -> retrieveQuestion());

        setupAlternateWayButton();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        retrieveQuestion();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The selection is saved before switching the transformation method and restored after, so
        // the cursor stays in place when the answer is shown or hidden.
        int start = mAnswerInput.getSelectionStart();
        int end = mAnswerInput.getSelectionEnd();
        // Checked shows the plain text; unchecked masks it.
        mAnswerInput.setTransformationMethod(isChecked ? null : PasswordTransformationMethod.getInstance());
        mAnswerInput.setSelection(start, end);
    }

    private void retrieveQuestion() {
        // Clearing the text also runs afterTextChanged, which disables verify until something is
        // typed.
        mAnswerInput.setText("");
        mAnswerErrorView.setVisibility(View.INVISIBLE);
        SoftKeyboard.hide(mAnswerInput);
        SecQuestionRequestParams requestParams = new SecQuestionRequestParams(mEmail);
        enqueueCall(mAccountService.getSecurityQuestion(requestParams));
    }

    private void verifyAnswer() {
        mAnswerErrorView.setVisibility(View.INVISIBLE);
        SoftKeyboard.hide(mAnswerInput);
        SecQuestionVerRequestParams requestParams =
                new SecQuestionVerRequestParams(mEmail, mQuestionId, getText(mAnswerInput));
        // mQuestionId is -1 if no question has arrived yet.
        enqueueCall(mAccountService.verifyAnswer(requestParams));
    }

    /**
     * Question fetches return SecQuestionResponse, so any other success type is taken to be a
     * correct answer.
     */
    @Override
    protected void handleSuccess(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        //noinspection ChainOfInstanceofChecks
        if (apiResponse instanceof SecQuestionResponse) {
            onSecurityQuestionReceived((SecQuestionResponse) apiResponse);
        }
        else {
            onCorrectAnswer();
        }
    }

    /**
     * A failed question fetch goes to the base handler. Any other client error is treated as a
     * wrong answer.
     */
    @Override
    protected void handleClientError(@NonNull MciApiCall apiCall, @NonNull BaseMciResponse apiResponse) {
        //noinspection ChainOfInstanceofChecks
        if (apiResponse instanceof SecQuestionResponse)
            super.handleClientError(apiCall, apiResponse);
        else
            onWrongAnswer(apiResponse);
    }

    private void onSecurityQuestionReceived(SecQuestionResponse apiResponse) {
        // There is no retry limit: fetching repeats until a non-zero id different from the current
        // one arrives.
        if ((apiResponse.getQuestionId() == mQuestionId) || (apiResponse.getQuestionId() == 0)) {
            // in case API will produce the same question, repeat until new question is set
            SecQuestionRequestParams requestParams = new SecQuestionRequestParams(mEmail);
            enqueueCall(mAccountService.getSecurityQuestion(requestParams));
        }
        else {
            mQuestionId = apiResponse.getQuestionId();
            mQuestionView.setText(apiResponse.getQuestion());
            // Clearing the answer for the new question also disables verify.
            mAnswerInput.setText("");
            SoftKeyboard.show(mAnswerInput);
        }
    }

    private void onCorrectAnswer() {
        setResult(RESULT_OK);
        finish();
    }

    private void onWrongAnswer(@NonNull BaseMciResponse apiResponse) {
        mAnswerInput.selectAll();
        setError(mAnswerErrorView, getErrorText(apiResponse));
        // Stays disabled until the answer changes, because afterTextChanged enables it again for
        // any non-empty text.
        mVerifyButton.setEnabled(false);
        SoftKeyboard.show(mAnswerInput);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        mAnswerErrorView.setVisibility(View.INVISIBLE);
        mVerifyButton.setEnabled(s.length() > 0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing without setResult returns the default canceled result, which
        // PasswordChangeActivity ignores.
        if (!super.onSupportNavigateUp())
            finish();
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // consume all editor actions
        return true;
    }

}
