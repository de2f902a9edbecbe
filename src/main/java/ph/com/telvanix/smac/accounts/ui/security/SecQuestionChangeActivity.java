/*
 * Lets a logged-in user replace their three security questions and answers. The question list
 * comes from an API call, or from saved instance state after recreation, and fills three spinners
 * whose adapters each hide the questions chosen in the other two. Choosing a question enables its
 * answer field, which is stored as that spinner's tag. Saving checks that three distinct questions
 * are chosen and every answer is filled in, then sends the user through a verification activity;
 * only an OK result sends the change request, whose success updates the stored account, emails a
 * notification and shows a message.
 */
package ph.com.telvanix.smac.accounts.ui.security;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ph.com.telvanix.smac.accounts.EmailNotificationSender;
import ph.com.telvanix.smac.accounts.R;
import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.accounts.api.model.security.SecDetailChangeRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionListRequestParams;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionListResponse;
import ph.com.telvanix.smac.accounts.api.model.security.SecQuestionListResponse.Question;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.MciApiCall;
import ph.com.telvanix.smac.core.api.model.BaseMciResponse;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseMciFormActivity;
import ph.com.telvanix.smac.core.ui.ErrorDialog;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.utils.UiUtils;

public class SecQuestionChangeActivity extends BaseMciFormActivity<BaseMciResponse>
        implements AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {
    private static final String TAG = "smac_SQChangeA";

    /**
     * Bundle key for the retrieved question list, so that recreation can skip the API call.
     */
    private static final String SS_QUESTIONS = "smac.state.QUESTIONS";

    /**
     * Request code for the verification activities started here; onActivityResult handles only
     * this code itself.
     */
    private static final int REQ = 5;
    /**
     * Ranks sent with each question and answer pair, matching the order of the three spinners.
     */
    private static final int RANK_1 = 1;
    private static final int RANK_2 = 2;
    private static final int RANK_3 = 3;

    private SmacAccountService mAccountService;
    /**
     * Copy of the last question list, kept so onSaveInstanceState can store it; it is null until
     * questions arrive or are restored.
     */
    private ArrayList<SecQuestionListResponse.Question> mRetrievedQuestions;
    private QuestionAdapter mQuestion1Adapter;
    private QuestionAdapter mQuestion2Adapter;
    private QuestionAdapter mQuestion3Adapter;
    private Spinner mQuestion1Selector;
    private Spinner mQuestion2Selector;
    private Spinner mQuestion3Selector;
    private EditText mAnswer1Input;
    private EditText mAnswer2Input;
    private EditText mAnswer3Input;
    private View mSaveButton;

    private transient boolean mFinalizeSetup = true;

    private SmacAccount mAccount;

    public SecQuestionChangeActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountService = AppController.getApiService(SmacAccountService.class); // API service for retrieving and changing security questions

        mAccount = requireLoggedInAccount(); // currently logged-in account
        // Must run before setupViews, which attaches these adapters to the spinners.
        createAdapters(savedInstanceState);

        setContentView(R.layout.accounts_activity_security_question_change);
        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);
        setupViews();
    }

    private void createAdapters(@Nullable Bundle savedInstanceState) {
        mQuestion1Adapter = new QuestionAdapter(this); // fill the question dropdown with this adapter class.
        mQuestion2Adapter = new QuestionAdapter(this);
        mQuestion3Adapter = new QuestionAdapter(this);

        if (savedInstanceState != null) { // restoring saved state
            mRetrievedQuestions = savedInstanceState.getParcelableArrayList(SS_QUESTIONS);
        }

        // Null both on a fresh start and when no list had arrived before the state was saved, so
        // the questions are fetched again; otherwise each adapter gets the restored list without a
        // network call.
        if (mRetrievedQuestions == null) {
            retrieveQuestions(); // api call for getting security questions
        } else {
            mQuestion1Adapter.addAll(mRetrievedQuestions); // add retrieved questions to adapter class
            mQuestion2Adapter.addAll(mRetrievedQuestions);
            mQuestion3Adapter.addAll(mRetrievedQuestions);
        }
    }

    private void setupViews() {
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false); // hide default title

        // setting up views on a new activity
        mQuestion1Selector = findViewById(R.id.selector_question_1);
        mAnswer1Input = findAndSetupPasswordField(R.id.input_answer_1);
        setup(mQuestion1Selector, mQuestion1Adapter, mAnswer1Input);

        mQuestion2Selector = findViewById(R.id.selector_question_2);
        mAnswer2Input = findAndSetupPasswordField(R.id.input_answer_2);
        setup(mQuestion2Selector, mQuestion2Adapter, mAnswer2Input);

        mQuestion3Selector = findViewById(R.id.selector_question_3);
        mAnswer3Input = findAndSetupPasswordField(R.id.input_answer_3);
        setup(mQuestion3Selector, mQuestion3Adapter, mAnswer3Input);

        mSaveButton = findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(v -> beginSavingProcess()); // save button
    }

    /**
     * The answer field is stored as the spinner's tag so that onItemSelected and restore can find
     * it from the spinner alone.
     */
    private static void setup(AdapterView<SpinnerAdapter> selector, SpinnerAdapter adapter, TextView answerField) {
        selector.setAdapter(adapter);
        selector.setTag(answerField);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per activity instance: the flag is cleared before the work, so later focus
        // changes do nothing.
        if (hasFocus && mFinalizeSetup) {
            mFinalizeSetup = false;

            // Selection listeners are attached later than onCreate, once the window has focus
            new Handler().post(() -> {
                // Registration runs in a task posted to the main thread, after this focus callback
                // and the restore calls below have returned.
                mQuestion1Selector.setOnItemSelectedListener(this);
                mQuestion2Selector.setOnItemSelectedListener(this);
                mQuestion3Selector.setOnItemSelectedListener(this);
            });

            // Only when a list is already held, whether restored from state or fetched before
            // first focus: each adapter learns what the other two spinners show, and each answer
            // field is enabled to match its own spinner.
            if (mRetrievedQuestions != null) {
                restore(mQuestion1Selector, mQuestion2Selector, mQuestion3Selector);
                restore(mQuestion2Selector, mQuestion1Selector, mQuestion3Selector);
                restore(mQuestion3Selector, mQuestion1Selector, mQuestion2Selector);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves null if the questions never arrived, which makes createAdapters fetch them again.
        outState.putParcelableArrayList(SS_QUESTIONS, mRetrievedQuestions);
    }

    /**
     * Feeds current's adapter the selections of the two other spinners, then enables current's
     * answer field only when current shows a real question; notifySelected ignores a placeholder
     * in another spinner.
     */
    private static void restore(AdapterView current, AdapterView other1, AdapterView other2) {
        QuestionAdapter adapter = (QuestionAdapter) current.getAdapter();
        adapter.notifySelected(other1.getId(), other1.getSelectedItemId());
        adapter.notifySelected(other2.getId(), other2.getSelectedItemId());
        ((View) current.getTag()).setEnabled(current.getSelectedItemId() != Question.PLACEHOLDER.getId());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's view id is the key in the other adapters' maps, so a new pick from the
        // same spinner replaces its earlier one.
        int parentId = parent.getId();

        // notify each dropdown which question is currently selected per row (one row one question)
        if (parent == mQuestion1Selector) {
            mQuestion2Adapter.notifySelected(parentId, id);
            mQuestion3Adapter.notifySelected(parentId, id);
        } else if (parent == mQuestion2Selector) {
            mQuestion1Adapter.notifySelected(parentId, id);
            mQuestion3Adapter.notifySelected(parentId, id);
        } else if (parent == mQuestion3Selector) {
            mQuestion1Adapter.notifySelected(parentId, id);
            mQuestion2Adapter.notifySelected(parentId, id);
        }

        // if question is changed/selected enable answer field and show keyboard for it
        if (id != Question.PLACEHOLDER.getId()) {
            EditText answerField = (EditText) parent.getTag();

            // On a field that is already enabled, selecting all its text lets the next keystrokes
            // replace the answer typed for the previous question.
            if (answerField.isEnabled()) {
                answerField.selectAll();
            } else {
                answerField.setEnabled(true);
            }

            SoftKeyboard.show(answerField);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Returns a string resource id when the answer is blank (null, empty or only whitespace, as
     * StringUtils.isBlank defines it), or null when it passes.
     */
    private static Integer checkAnswer(CharSequence value) {
        if (StringUtils.isBlank(value)) {
            return R.string.accounts_error_answer_required;
        }
        return null;
    }

    /**
     * Returns true when the field has an error, after setting or clearing its error message.
     */
    @Override
    protected boolean checkInput(EditText field) {
        Integer errorMessageId = checkAnswer(getText(field));

        if (errorMessageId == null) {
            setError(field, null);
            return false;
        }

        setError(field, getString(errorMessageId));
        return true;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Passing on checkInput's result consumes the editor action only when the answer is blank,
        // so a filled field gets the default action.
        return checkInput((EditText) v);
    }

    private void beginSavingProcess() { // check that three different questions are selected and all answers are filled in

        // Check question selection first
        long emptyQuestionId = Question.PLACEHOLDER.getId();
        long question1Id = mQuestion1Selector.getSelectedItemId();
        long question2Id = mQuestion2Selector.getSelectedItemId();
        long question3Id = mQuestion3Selector.getSelectedItemId();
        // Example: selected ids 4, 4 and 7 fail on question1Id == question2Id, and a spinner still
        // on the placeholder fails too; either way one error dialog is shown and no answer is
        // checked.
        if (question1Id == emptyQuestionId || question2Id == emptyQuestionId || question3Id == emptyQuestionId || question1Id == question2Id || question1Id == question3Id || question2Id == question3Id) {
            ErrorDialog.newInstance(getString(R.string.accounts_error_sq_answer)).show(getSupportFragmentManager(), null);

        } else {
            String answer1 = getText(mAnswer1Input);
            String answer2 = getText(mAnswer2Input);
            String answer3 = getText(mAnswer3Input);

            // All three answers are checked rather than stopping at the first failure, so every
            // blank field shows its error at once.
            List<EditText> fieldsWithError = new ArrayList<>(3);
            Integer errorMessageId = checkAnswer(answer1);
            if (errorMessageId == null) {
                setError(mAnswer1Input, null);
            } else {
                setError(mAnswer1Input, getString(errorMessageId));
                fieldsWithError.add(mAnswer1Input);
            }

            errorMessageId = checkAnswer(answer2);
            if (errorMessageId == null) {
                setError(mAnswer2Input, null);
            } else {
                setError(mAnswer2Input, getString(errorMessageId));
                fieldsWithError.add(mAnswer2Input);
            }

            errorMessageId = checkAnswer(answer3);
            if (errorMessageId == null) {
                setError(mAnswer3Input, null);
            } else {
                setError(mAnswer3Input, getString(errorMessageId));
                fieldsWithError.add(mAnswer3Input);
            }

            View currentFocus = getCurrentFocus();
            // With no errors, the keyboard is hidden only if an EditText holds focus, then
            // verification starts; the change request waits for its result.
            if (fieldsWithError.isEmpty()) {

                if (currentFocus instanceof EditText) {
                    SoftKeyboard.hide((EditText) currentFocus);
                }

                startIdentityVerificationActivity();
            } else if (!fieldsWithError.contains(currentFocus)) {
                SoftKeyboard.show(fieldsWithError.get(0));
            }
        }


    }

    private void startIdentityVerificationActivity() {
        // Verification gate: only a RESULT_OK reply under REQ leads on to changeSecurityDetails.
        Intent intent = new Intent(this, TransactionCheckpointActivity.class);
        startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    private void runSecAnsQuestion() {
        Intent intent = new Intent(this, SecQuestionActivity.class);
        intent.putExtra("smac.extra.EMAIL", mAccount.getEmail());
        intent.putExtra("smac.extra.SHOW_ANOTHER_WAY", true);
        intent.putExtra("smac.extra.SHOW_RESEND_ERROR", false);
        startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    private void runMobileOtp() {
        Intent intent = new Intent(this, MobileOtpActivity.class);
        // The card number and the unmasked mobile number go out as extras; only the page message
        // shows the number masked.
        intent.putExtra("smac.extra.CARD_NUMBER", mAccount.getPrimaryCard().getNumber());
        intent.putExtra("smac.extra.MOBILE_NUMBER", mAccount.getMobile());

        String maskedNumber = DataUtils.maskMobileNumber(mAccount.getMobile());
        intent.putExtra("smac.extra.PAGE_TITLE", getText(R.string.accounts_page_otp));
        // The message string is formatted with the masked number and parsed with Html.fromHtml, so
        // it may carry markup.
        intent.putExtra("smac.extra.PAGE_MESSAGE", Html.fromHtml(getString(R.string.accounts_msg_otp_mobile, maskedNumber)));
        intent.putExtra("smac.extra.SHOW_ANOTHER_WAY", false);
        startActivityForResult(intent, REQ, UiUtils.makeScaleUpAnimation(mSaveButton));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Results for other request codes go to the base class; a REQ result other than RESULT_OK
        // or 1, such as a cancel, does nothing and leaves the form as it was.
        if (requestCode == REQ) {
            if (resultCode == Activity.RESULT_OK) {
                // Posted to the save button's queue, so the request is enqueued after this
                // callback returns rather than inside it.
                mSaveButton.post(this::changeSecurityDetails);
            } else if (resultCode == 1) { // verify through mobile OTP instead
                runMobileOtp();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void retrieveQuestions() {
        SecQuestionListRequestParams params = new SecQuestionListRequestParams();
        // The response arrives through handleSuccess, which recognizes it by its
        // SecQuestionListResponse type.
        enqueueCall(mAccountService.getSecurityQuestions(params));
    }

    /**
     * Spinner item ids are question ids (see QuestionAdapter.getItemId), so each detail pairs a
     * rank with the chosen question id and the answer text as typed.
     */
    private void changeSecurityDetails() {
        // add new security details to sec detail array
        SecDetailChangeRequestParams.SecDetail[] secQ = {
                new SecDetailChangeRequestParams.SecDetail(RANK_1, mQuestion1Selector.getSelectedItemId(), getText(mAnswer1Input)),
                new SecDetailChangeRequestParams.SecDetail(RANK_2, mQuestion2Selector.getSelectedItemId(), getText(mAnswer2Input)),
                new SecDetailChangeRequestParams.SecDetail(RANK_3, mQuestion3Selector.getSelectedItemId(), getText(mAnswer3Input))};

        SecDetailChangeRequestParams params = new SecDetailChangeRequestParams(mAccount.getEmail(), secQ); // combine all details
        enqueueCall(mAccountService.changeSecurityDetails(params));
    }

    @Override
    protected void handleSuccess(@NonNull MciApiCall call, @NonNull BaseMciResponse response) { // if api request got a success reponse
        // Any success response that is not a question list is taken as the result of
        // changeSecurityDetails, the other call this activity enqueues.
        if (response instanceof SecQuestionListResponse) {
            onQuestionsRetrieved((SecQuestionListResponse) response);
        } else {
            onSecurityDetailsChanged();
        }
    }

    private void onQuestionsRetrieved(@NonNull SecQuestionListResponse response) { // get security question list
        mQuestion1Adapter.clear();
        mQuestion1Adapter.addAll(response.getList());
        mQuestion2Adapter.clear();
        mQuestion2Adapter.addAll(response.getList());
        mQuestion3Adapter.clear();
        mQuestion3Adapter.addAll(response.getList());
        // Copied into an ArrayList so it can be put into the saved-state Bundle.
        mRetrievedQuestions = new ArrayList<>(response.getList());
    }

    private void onSecurityDetailsChanged() { // update account, send email notif and show dialog
        // The account is rebuilt with its securityQuestions flag set to true before it replaces
        // the logged-in account.
        SmacAccount account = mAccount.newBuilder()
                .securityQuestions(true)
                .build();

        updateLoggedInAccount(account);
        EmailNotificationSender.sendSecurityQuestionsChangedNotification(this, account.getEmail(), account.getPrimaryCard().getFirstName());
        MessageDialog.newInstance(R.string.accounts_msg_questions_changed).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs when a dialog reports its dismissal to this activity as its listener; it returns
        // RESULT_OK to the caller and closes the screen.
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Spinner adapter whose visible list is a placeholder at position 0, followed by the backing
     * questions minus those chosen in the other two spinners. Example: 5 backing questions with
     * ids 1 to 5, and other spinners on ids 2 and 4, give getCount 5 + 1 - 2 = 4: the placeholder,
     * then ids 1, 3 and 5 in backing order.
     */
    private static class QuestionAdapter extends ArrayAdapter<Question> {
        private final ColorStateList mSelectableTextColor;
        private final ColorStateList mHintTextColor;
        /**
         * Maps another spinner's view id to the question id it shows; at most two keys, one for
         * each other spinner.
         */
        private final SimpleArrayMap<Integer, Long> mSelectedIds;

        public QuestionAdapter(Context context) {
            super(context, android.R.layout.simple_spinner_item, new ArrayList<>());
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Theme colors are resolved once: index 0 is textColorPrimary for real questions, and
            // index 1 is textColorHint for the placeholder.
            int[] attrs = {android.R.attr.textColorPrimary, android.R.attr.textColorHint};
            TypedArray ta = context.obtainStyledAttributes(attrs);

            mSelectableTextColor = ta.getColorStateList(0);
            mHintTextColor = ta.getColorStateList(1);
            ta.recycle();

            mSelectedIds = new SimpleArrayMap<>(2);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }

        @Override
        public int getCount() {
            // The count assumes each stored id matches exactly one backing question.
            return super.getCount() + 1 - mSelectedIds.size();
        }

        @Override
        @NonNull
        public Question getItem(int position) {
            if (position == 0) { // first item is the placeholder
                return Question.PLACEHOLDER;
            }

            // Walks the backing list counting only questions not held by other spinners;
            // nonSelectedCount starts at -1 so the first visible question matches position 1.
            // Example: with ids 1 to 5 and ids 2 and 4 taken, position 2 gives index 1, which
            // returns id 3.
            int nonSelectedItemIndex = position - 1;
            int nonSelectedCount = -1;
            for (int i = 0, count = super.getCount(); i < count; ++i) {
                Question value = Objects.requireNonNull(super.getItem(i));

                if (!mSelectedIds.containsValue(value.getId())) { // skip questions selected in other dropdowns
                    ++nonSelectedCount;

                    if (nonSelectedCount == nonSelectedItemIndex) {
                        return value;
                    }
                }
            }

            // Reached only when position lies past the last visible question.
            throw new IndexOutOfBoundsException("Position: " + position + ", Count: " + getCount());
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).getId();
        }

        @Override
        @NonNull
        public TextView getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) { // placeholder text uses the hint color
            TextView view = (TextView) super.getView(position, convertView, parent);
            // Horizontal padding is removed from the closed spinner's text only; the drop-down
            // rows keep theirs.
            view.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
            view.setTextColor(isEnabled(position) ? mSelectableTextColor : mHintTextColor);

            if (position == 0) {
                // The placeholder text comes from the label resource rather than from the
                // placeholder question itself.
                view.setText(R.string.accounts_label_question_select);
            }

            return view;
        }

        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            TextView view = (TextView) super.getDropDownView(position, convertView, parent);
            // Row 0 is marked disabled so its styling shows that it cannot be chosen.
            view.setEnabled(isEnabled(position));

            if (position == 0) {
                view.setText(R.string.accounts_label_question_select);
            }

            return view;
        }

        private void notifySelected(int spinnerId, long itemId) { // remember the question selected in another dropdown
            // A placeholder pick is ignored, so the spinner's previous question stays hidden here.
            // put replaces the entry for spinnerId, so switching that spinner from id 3 to id 6
            // returns 3 to this list and hides 6; notifyDataSetChanged then refreshes the rows.
            if (itemId != Question.PLACEHOLDER.getId()) {
                mSelectedIds.put(spinnerId, itemId);
                notifyDataSetChanged();
            }
        }
    }

}
