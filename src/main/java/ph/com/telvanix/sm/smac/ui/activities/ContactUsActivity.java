/*
 * Contact form that sends a subject, sender name, reply address and message through the service's
 * sendEmail call, with a hotline page that can be revealed over it from the toolbar. Fields are
 * validated by three static checkers that return a string resource id or null. checkInput applies
 * them to one field on editor actions, and sendEmail runs all three before enqueueing the request.
 * The hotline page opens and closes with a circular reveal, back closes it before leaving the
 * activity, and each hotline entry opens the dialer with a number taken from its text.
 */
package ph.com.telvanix.sm.smac.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import ph.com.telvanix.sm.smac.R;
import ph.com.telvanix.sm.smac.SmacService;
import ph.com.telvanix.sm.smac.data.GlobalData;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.api.DgfApiCall;
import ph.com.telvanix.smac.core.data.DataUtils;
import ph.com.telvanix.smac.core.data.SmacAccount;
import ph.com.telvanix.smac.core.ui.BaseDgfFormActivity;
import ph.com.telvanix.smac.core.ui.ErrorDialog;
import ph.com.telvanix.smac.core.ui.MessageDialog;
import ph.com.telvanix.smac.core.ui.WebContentUtils;
import ph.com.telvanix.smac.core.utils.SoftKeyboard;
import ph.com.telvanix.smac.core.utils.UiUtils;

public class ContactUsActivity extends BaseDgfFormActivity<Void> {

    private static final String TAG = "smac_ContactUsA";

    /**
     * Splits a hotline label into lines, because the number is read from the second line.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\n");

    private Spinner mSubjectSelector;
    private EditText mReturnNameInput;
    private EditText mReturnAddressInput;
    private EditText mMessageInput;

    private ViewGroup mHotlinePage;

    private SmacService mService;

    public ContactUsActivity() {
        super(TAG);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = AppController.getApiService(SmacService.class);

        // The layout must be set before setupViews looks up views by id.
        setContentView(R.layout.activity_contact_us);

        setToolbar(R.id.toolbar);
        setProgressIndicator(R.id.overlay_throbber);

        setupViews();
    }

    private void setupViews() {
        final ActionBar bar = Objects.requireNonNull(getSupportActionBar());
        bar.setDisplayShowTitleEnabled(false);

        mSubjectSelector = findViewById(R.id.selector_subject);
        mSubjectSelector.setAdapter(new SubjectAdapter(mSubjectSelector.getContext()));

        mReturnNameInput = findAndSetupInputField(R.id.input_name);
        mReturnAddressInput = findAndSetupEmailField(R.id.input_email);

        // The reply fields are prefilled only for a logged-in account. The email is read from the
        // global store under users_logged_in and cast to String.
        final SmacAccount account = AppController.getAccountManager().getLoggedInAccount();
        if (account != null){
            mReturnNameInput.setText(account.getPrimaryCard().getFirstName());
            String emailAddress = (String)GlobalData.INSTANCE.getData("users_logged_in");
            mReturnAddressInput.setText(emailAddress);
        }

        mMessageInput = findAndSetupInputField(R.id.input_message);

        findViewById(com.mci.mysmac.sm.R.id.btn_submit).setOnClickListener(v -> sendEmail());

        mHotlinePage = findViewById(R.id.page_hotline);

        final ViewGroup hotlines = mHotlinePage.findViewById(R.id.hotlines);
        final int n = hotlines.getChildCount();
        // Every child of the hotlines group dials on click, so the cast in callHotline fails for
        // any child that is not a TextView.
        for (int i = 0; i < n; i++) {
            final View hotline = hotlines.getChildAt(i);
            hotline.setOnClickListener(this::callHotline);
        }

        WebContentUtils.setupConsentView((TextView) findViewById(com.mci.mysmac.sm.R.id.consent), R.string.action_submit);
    }

    /**
     * Each checker returns a string resource id for the first failing rule, or null when the input
     * passes.
     */
    @Nullable
    private static Integer checkName(final CharSequence input) {
        return StringUtils.isBlank(input) ? R.string.error_name_required : null;
    }

    @Nullable
    private static Integer checkEmailAddress(final CharSequence input) {
        // Blank input reports required before the format check, so empty text never shows the
        // invalid-format message.
        if (StringUtils.isBlank(input)) {
            return R.string.error_email_required;
        }
        if (!DataUtils.isValidEmailAddress(input)) {
            return R.string.error_email_invalid;
        }
        return null;
    }

    @Nullable
    private static Integer checkMessage(final CharSequence input) {
        return StringUtils.isBlank(input) ? R.string.error_message_required : null;
    }

    /**
     * Returns true when the field has an error, after showing or clearing that field's message.
     * Fields other than the three known ones always pass.
     */
    @Override
    protected boolean checkInput(final EditText input) {
        final String text = getText(input);
        final Integer code;

        if (input == mReturnNameInput) {
            code = checkName(text);
        } else if (input == mReturnAddressInput) {
            code = checkEmailAddress(text);
        } else  if (input == mMessageInput) {
            code = checkMessage(text);
        } else {
            code = null;
        }

        if (code == null) {
            setError(input, null);
            return false;
        } else {
            setError(input, getString(code));
            return true;
        }
    }

    @Override
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Returning true marks the editor action as handled, so an invalid field stops the IME
        // action from going further. A valid field returns false, and the default action, such as
        // moving to the next field, runs.
        return checkInput((EditText) v);
    }

    private void sendEmail() {
        // Index 0 is the hint entry of SubjectAdapter and means no subject was picked. This is
        // checked before any field.
        if (mSubjectSelector.getSelectedItemPosition() == 0) {
            ErrorDialog.newInstance(getString(R.string.error_subject_required))
                    .show(getSupportFragmentManager(), null);
            return;
        }

        final String subject = (String) mSubjectSelector.getSelectedItem();
        final String sender = getText(mReturnNameInput);
        final String returnAddress = getText(mReturnAddressInput);
        final String messageBody = getText(mMessageInput);

        final List<EditText> invalidFields = new ArrayList<>(3);

        Integer error;

        // All three fields are checked instead of stopping at the first failure, so every error
        // shows at once. The list keeps the invalid fields in form order.
        error = checkName(sender);
        if (error == null) {
            setError(mReturnNameInput, null);
        } else {
            setError(mReturnNameInput, getString(error));
            invalidFields.add(mReturnNameInput);
        }

        error = checkEmailAddress(returnAddress);
        if (error == null) {
            setError(mReturnAddressInput, null);
        } else {
            setError(mReturnAddressInput, getString(error));
            invalidFields.add(mReturnAddressInput);
        }

        error = checkMessage(messageBody);
        if (error == null) {
            setError(mMessageInput, null);
        } else {
            setError(mMessageInput, getString(error));
            invalidFields.add(mMessageInput);
        }

        final View view = getCurrentFocus();

        if (invalidFields.isEmpty()) {
            if (view instanceof EditText) {
                SoftKeyboard.hide((EditText) view);
            }
            enqueueCall(mService.sendEmail(subject, sender, returnAddress, messageBody, "Android"));
        } else if (!invalidFields.contains(view)) {
            SoftKeyboard.show(invalidFields.get(0));
        }
    }

    @Override
    protected void handleSuccess(@NonNull final DgfApiCall call, @NonNull final Void result) {
        MessageDialog.newInstance(R.string.msg_submitted)
                .show(getSupportFragmentManager(), null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.contact_us, menu);

        final MenuItem hotline = menu.findItem(R.id.action_hotline);
        // A menu item with a custom action view does not route taps to onOptionsItemSelected by
        // itself, so the click is forwarded here.
        hotline.getActionView().setOnClickListener(v -> onOptionsItemSelected(hotline));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_hotline) {
            final View focused = getCurrentFocus();
            if (focused instanceof EditText) {
                SoftKeyboard.hide((EditText) focused);
            }

            showHotlinePage();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open hotline page before it can leave the activity.
        if (mHotlinePage.getVisibility() == View.VISIBLE) {
            hideHotlinePage();
        } else {
            super.onBackPressed();
        }
    }

    private void showHotlinePage() {
        // The page is made visible before the reveal starts, so the growing circle is drawn.
        mHotlinePage.setVisibility(View.VISIBLE);
        mHotlinePage.requestFocus();

        // The centre sits half the top padding in from the top-right corner, and the radius
        // reaches the farthest corner. Example: width 1080, height 1920 and top padding 200 give
        // cx 980, cy 100 and radius hypot(980, 1820), about 2067.
        final int cx = mHotlinePage.getWidth() - (mHotlinePage.getPaddingTop() >> 1);
        final int cy = mHotlinePage.getPaddingTop() >> 1;
        final float radius = (float) Math.hypot(Math.max(cx, mHotlinePage.getWidth() - cx),
                Math.max(cy, mHotlinePage.getHeight() - cy));
        final Animator reveal = ViewAnimationUtils.createCircularReveal(mHotlinePage, cx, cy, 0, radius);
        reveal.start();
    }

    private void hideHotlinePage() {
        // Uses the same centre and radius as showHotlinePage, animating from full size down to
        // zero.
        final int cx = mHotlinePage.getWidth() - (mHotlinePage.getPaddingTop() >> 1);
        final int cy = mHotlinePage.getPaddingTop() >> 1;
        final float radius = (float) Math.hypot(Math.max(cx, mHotlinePage.getWidth() - cx),
                Math.max(cy, mHotlinePage.getHeight() - cy));
        final Animator hide = ViewAnimationUtils.createCircularReveal(mHotlinePage, cx, cy, radius, 0);
        hide.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // The page is hidden only once the shrink ends, so the animation stays visible
                // while it runs. INVISIBLE, unlike GONE, keeps the laid-out size that the next
                // reveal reads.
                mHotlinePage.setVisibility(View.INVISIBLE);
            }
        });
        hide.start();
    }

    private void callHotline(final View v) {
        final TextView textView = (TextView) v;
        final String text = textView.getText().toString();
        final String[] lines = LINE_BREAK.split(text);
        // A label with no line break throws here.
        final String number = lines[1];

        // Keeps the text before the first slash, so 1234 / 5678 gives 1234 with its trailing
        // space. With no slash, the split returns the whole number, and a slash at position 0
        // keeps the number unchanged.
        final String dial = number.indexOf('/') != 0 ? number.split("/")[0] : number;

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call.
        final Intent intent = new Intent(Intent.ACTION_DIAL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(Uri.parse("tel:" + dial));

        startActivity(intent, UiUtils.makeScaleUpAnimation(v));
    }

    /**
     * Spinner adapter over the subject entries, whose first entry is a hint. That entry shows in
     * the hint colour when selected and cannot be picked from the drop-down.
     */
    private static class SubjectAdapter extends ArrayAdapter<String> {

        private final int mVerticalPadding;

        private final ColorStateList mSelectableTextColor;
        private final ColorStateList mHintTextColor;

        public SubjectAdapter(final Context context) {
            super(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.entries_subject));
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            mVerticalPadding = context.getResources().getDimensionPixelOffset(R.dimen.space_small);

            // Reads the theme's primary and hint text colours at indexes 0 and 1, then recycles
            // the TypedArray once both are read.
            final TypedArray a = context.obtainStyledAttributes(new int[] {
                    android.R.attr.textColorPrimary,
                    android.R.attr.textColorHint
            });
            mSelectableTextColor = a.getColorStateList(0);
            mHintTextColor = a.getColorStateList(1);
            a.recycle();
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            final TextView child = (TextView) super.getView(position, convertView, parent);
            child.setPadding(0, mVerticalPadding, 0, mVerticalPadding);
            // The closed spinner shows position 0 in the hint colour and any real subject in the
            // primary colour.
            child.setTextColor(isEnabled(position) ? mSelectableTextColor : mHintTextColor);

            return child;
        }

        @Override
        public View getDropDownView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
            final View child = super.getDropDownView(position, convertView, parent);
            child.setEnabled(isEnabled(position));

            return child;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each position, which keeps the hint
            // row from being picked.
            return false;
        }

        // The first entry is the hint and cannot be selected
        @Override
        public boolean isEnabled(final int position) {
            return position > 0;
        }
    }
}
