/*
 * Abstract base screen that makes the user pass one identity check before it returns RESULT_OK to
 * its caller. onCreate takes the card number, email, mobile and security-question flag from the
 * logged-in account, or from intent extras when no one is logged in. It then wires the option
 * buttons in the subclass layout and records which button ids remain. Each option starts an OTP or
 * security-question activity for a result. onActivityResult either passes that outcome on or, on a
 * try-another-way result, switches to the other of exactly two options. When built with
 * startPreferredMethod, the preferred method opens at once on first creation, and cancelling it
 * also closes this screen.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseActivity;
import ph.com.telvanix.smac.core.utils.UiUtils;

public abstract class BaseCheckpointActivity extends BaseActivity {

    /**
     * Request codes let onActivityResult map a returning child activity back to the option id that
     * was just tried.
     */
    private static final int REQ_VERIFY_VIA_MOBILE = 11;
    private static final int REQ_VERIFY_VIA_EMAIL = 234;
    private static final int REQ_VERIFY_VIA_SQ = 92;

    /**
     * The layout must contain R.id.toolbar and a ViewGroup R.id.options, which getOptionIds reads
     * without a null check; the individual option views may be absent.
     */
    private final int mLayoutRes;
    /**
     * When true, onCreate opens the preferred method straight away, and a cancelled child result
     * also cancels this activity.
     */
    private final boolean mStartPreferredMethod;

    private String mCardNumber;
    private String mMobile;
    private String mEmail;
    private boolean mWithSecurityQuestion;
    /**
     * Read-only ids of the Button children still inside the options group after setup; its size
     * decides whether another way is offered and whether switching happens.
     */
    private List<Integer> mOptionIds;

    protected BaseCheckpointActivity(@LayoutRes int layoutRes, boolean startPreferredMethod) {
        mLayoutRes = layoutRes;
        mStartPreferredMethod = startPreferredMethod;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int securityPreference;
        // A logged-in account takes priority; the intent extras are read only when no account is
        // logged in.
        SmacAccount account = AppController.getAccountManager().getLoggedInAccount();
        if (account == null) {
            mCardNumber = getIntent().getStringExtra(CheckpointExtras.CARD_NUMBER);
            mEmail = getIntent().getStringExtra(CheckpointExtras.EMAIL);
            mMobile = getIntent().getStringExtra(CheckpointExtras.MOBILE);
            mWithSecurityQuestion = getIntent().getBooleanExtra(CheckpointExtras.WITH_SECURITY_QUESTION, false);
            // Defaults to -1 when the extra is absent, and startPreferredMethod then picks mobile
            // OTP.
            securityPreference = getIntent().getIntExtra(CheckpointExtras.SECURITY_PREFERENCE, -1);
        } else {
            mCardNumber = account.getPrimaryCard().getNumber();
            mEmail = account.getEmail();
            mMobile = account.getMobile();
            mWithSecurityQuestion = account.isWithSecurityQuestions();
            securityPreference = account.getSecurityPreference();
        }
        // The content view must be set before setupViews and getOptionIds, since both look views
        // up by id.
        setContentView(mLayoutRes);
        setToolbar(R.id.toolbar);
        setupViews();
        // Runs after setupViews so that option views removed there, such as the question option
        // for a user without questions, are no longer children and are not counted.
        mOptionIds = getOptionIds();
        // A null savedInstanceState limits the automatic launch to first creation, so recreating
        // the activity does not start a second child activity.
        if (savedInstanceState == null && mStartPreferredMethod) {
            startPreferredMethod(securityPreference);
        }
    }

    /**
     * Example: options holds email, mobile, question and bypass buttons, and a release build has a
     * user with no questions; setupQuestionMethod has already removed question, and bypass is
     * dropped here, giving [email, mobile].
     */
    private List<Integer> getOptionIds() {
        List<Integer> ids = new ArrayList<>();
        ViewGroup options = findViewById(R.id.options);
        for (int i = 0, childCount = options.getChildCount(); i < childCount; i++) {
            View v = options.getChildAt(i);
            if (v instanceof Button) {
                ids.add(v.getId());
            }
        }
        if (!AppController.isInDebugMode()) {
            // The Integer cast selects remove(Object); without it the resource id would be taken
            // as a list index.
            ids.remove((Integer) R.id.option_bypass);
        }
        return Collections.unmodifiableList(ids);
    }

    private void setupViews() {
        setupToolbar();
        setupEmailMethod();
        setupMobileMethod();
        setupQuestionMethod();
        setupBypassMethod();
    }

    private void setupToolbar() {
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A missing title extra gives 0, which hides the toolbar title.
        int titleId = getIntent().getIntExtra(CheckpointExtras.ACTIVITY_TITLE_ID, 0);
        if (titleId == 0) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            setTitle(titleId);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // If no parent activity handles up navigation, finishing makes the up arrow act like back.
        if (!super.onSupportNavigateUp()) {
            finish();
        }
        return true;
    }

    private void setupEmailMethod() {
        View emailView = findViewById(R.id.option_email);
        if (emailView == null) {
            return;
        }
        emailView.setOnClickListener(this::verifyViaEmailOtp);
    }

    private void setupMobileMethod() {
        View mobileView = findViewById(R.id.option_mobile);
        if (mobileView == null) {
            return;
        }
        mobileView.setOnClickListener(this::verifyViaMobileOtp);
    }

    private void setupQuestionMethod() {
        View questionView = findViewById(R.id.option_question);
        if (questionView == null) {
            return;
        }
        // Without security questions, the option is removed from its parent, so it can't be tapped
        // and isn't counted in mOptionIds.
        if (mWithSecurityQuestion) {
            questionView.setOnClickListener(this::verifyViaSecurityQuestion);
        } else {
            removeView(questionView);
        }
    }

    private void setupBypassMethod() {
        View bypassView = findViewById(R.id.option_bypass);
        if (bypassView == null) {
            return;
        }
        // Outside debug mode the bypass button is removed. In debug mode it returns RESULT_OK
        // without any check.
        if (AppController.isInDebugMode()) {
            bypassView.setOnClickListener(v -> {
                setResult(RESULT_OK);
                finish();
            });
        } else {
            removeView(bypassView);
        }
    }

    private void startPreferredMethod(int securityPreference) {
        // change to SMS/OTP if user prefers to answer Security Questions but is without one
        if (securityPreference == 1 && !mWithSecurityQuestion) {
            securityPreference = 2;
        }
        // Only 1 selects the security question; every other value, including -1 from a missing
        // extra, goes to mobile OTP.
        if (securityPreference == 1) {
            // A null anchor is passed because no tapped view starts this launch.
            verifyViaSecurityQuestion(null);
        } else {
            verifyViaMobileOtp(null);
        }
    }

    private void verifyViaEmailOtp(@Nullable View anchor) {
        Intent intent = new Intent(this, EmailOtpActivity.class);
        intent.putExtra(CheckpointExtras.EMAIL, mEmail);
        // The masked address appears only in the page message; the full address travels in the
        // EMAIL extra.
        String maskedEmail = DataUtils.maskEmailAddress(mEmail);
        intent.putExtra(CheckpointExtras.PAGE_TITLE, getText(R.string.accounts_page_otp));
        intent.putExtra(CheckpointExtras.PAGE_MESSAGE,
                        Html.fromHtml(getString(R.string.accounts_msg_otp_email, maskedEmail)));
        startActivityForResult(intent, REQ_VERIFY_VIA_EMAIL, UiUtils.makeScaleUpAnimation(anchor));
    }

    private void verifyViaMobileOtp(@Nullable View anchor) {
        Intent intent = new Intent(this, MobileOtpActivity.class);
        intent.putExtra(CheckpointExtras.CARD_NUMBER, mCardNumber);
        intent.putExtra(CheckpointExtras.MOBILE, mMobile);
        String maskedMobile = DataUtils.maskMobileNumber(mMobile);
        intent.putExtra(CheckpointExtras.PAGE_TITLE, getText(R.string.accounts_page_otp));
        intent.putExtra(CheckpointExtras.PAGE_MESSAGE,
                        Html.fromHtml(getString(R.string.accounts_msg_otp_mobile, maskedMobile)));
        // Offered when at least two options remain. onActivityResult only switches when there are
        // exactly two, so with three or more a try-another-way result leaves this screen shown.
        intent.putExtra(CheckpointExtras.SHOW_ANOTHER_WAY,
                        mOptionIds.size() >= 2);
        startActivityForResult(intent, REQ_VERIFY_VIA_MOBILE, UiUtils.makeScaleUpAnimation(anchor));
    }

    private void verifyViaSecurityQuestion(@Nullable View anchor) {
        verifyViaSecurityQuestion(anchor, false);
    }

    /**
     * showError is forwarded as the SHOW_OTP_ERROR extra; the one-argument overload always passes
     * false.
     */
    private void verifyViaSecurityQuestion(@Nullable View anchor, boolean showError) {
        Intent intent = new Intent(this, SecQuestionActivity.class);
        intent.putExtra(CheckpointExtras.EMAIL, mEmail);
        intent.putExtra(CheckpointExtras.SHOW_OTP_ERROR, showError);
        startActivityForResult(intent, REQ_VERIFY_VIA_SQ, UiUtils.makeScaleUpAnimation(anchor));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A success from any child completes the checkpoint.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        if (resultCode == RESULT_CANCELED) {
            // When the screen was not auto-started, a cancel just returns the user to the option
            // list.
            if (mStartPreferredMethod) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        if (resultCode == CheckpointExtras.RESULT_TRY_ANOTHER_WAY) {
            // Switching is defined only for a two-option list, where the other option is the
            // single remaining entry.
            if (mOptionIds.size() != 2) {
                return;
            }
            int otherOptionId = -1;
            switch (requestCode) {
                case REQ_VERIFY_VIA_MOBILE:
                    otherOptionId = R.id.option_mobile;
                    break;
                case REQ_VERIFY_VIA_EMAIL:
                    otherOptionId = R.id.option_email;
                    break;
                case REQ_VERIFY_VIA_SQ:
                    otherOptionId = R.id.option_question;
                    break;
            }
            int index = mOptionIds.indexOf(otherOptionId);
            // otherOptionId holds the option that was just tried. Example: mOptionIds [email,
            // mobile] and the mobile screen asks for another way; indexOf gives 1, 1 - 1 = 0, so
            // email opens.
            index = 1 - index;
            int id = mOptionIds.get(index);
            if (id == R.id.option_email) {
                verifyViaEmailOtp(null);
            } else if (id == R.id.option_mobile) {
                verifyViaMobileOtp(null);
            } else if (id == R.id.option_question) {
                boolean showError = false;
                // The child may return no intent, and then the error flag stays false.
                if (data != null) {
                    showError = data.getBooleanExtra(CheckpointExtras.SHOW_OTP_ERROR, false);
                }
                verifyViaSecurityQuestion(null, showError);
            }
            return;
        }
        // Result codes other than OK, CANCELED and try-another-way go to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes the view's parent is a ViewGroup; once removed, the view no longer counts as a child
     * of the options group.
     */
    private static void removeView(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
