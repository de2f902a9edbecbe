/*
 * Provides a search bar that overlays the other children of a circular-reveal frame: the
 * constructor inflates the search frame and wires its text field and buttons, and the menu item or
 * collapse button start the animations. expandSearchView grows the frame from a circle near its
 * end edge, and collapseSearchView shrinks it back. Two animator listeners share sibling
 * visibility through a view tag: the show listener records and hides visible siblings, and the
 * hide listener restores them. Text edits flow through a TextWatcher that refreshes the clear and
 * voice buttons and forwards changed queries to a SearchView.OnQueryTextListener.
 */
package me.vallator.searchbarlayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;

import io.codetail.animation.ViewAnimationUtils;
import io.codetail.widget.RevealFrameLayout;

public class SearchBarLayout extends RevealFrameLayout {
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field is refocused after clearing so the user can type again at once.
            if (v == mClearButton) {
                clearQuery();
                mSearchSrcTextView.requestFocus();
            } else if (v == mVoiceButton) {
                onVoiceClicked();
            } else if (v == mCollapseButton) {
                collapseSearchView();
            }
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // mOldQueryText starts null, so the first change always differs from it and reaches the
        // listener. Later events whose text equals the last seen query are not forwarded.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateClearButton();
            updateVoiceButton();
            if (mOnQueryChangeListener != null && !TextUtils.equals(s, mOldQueryText)) {
                mOnQueryChangeListener.onQueryTextChange(s.toString());
            }
            mOldQueryText = s.toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // This fires for every editor action or Enter key, whatever the actionId. Returning
            // false leaves the event unconsumed, so TextView's default handling still runs.
            if (mOnQueryChangeListener != null) {
                mOnQueryChangeListener.onQueryTextSubmit(v.getText().toString());
            }
            return false;
        }
    };

    private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard follows the text field's focus: it is shown on gain and hidden on loss.
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }
            if (hasFocus) {
                inputMethodManager.showSoftInput(v, 0);
            } else {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    private final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            // The frame must be visible for the reveal to draw. Clearing first means each
            // expansion starts with an empty query.
            clearQuery();
            mSearchEditFrame.setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Hide other search view's children.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                // Only siblings that were VISIBLE get the tag, so siblings that were already
                // hidden or gone stay that way on collapse. The loop stops before the last child,
                // which is the search frame because of the addView overrides.
                if (child.getVisibility() == VISIBLE) {
                    child.setTag(R.id.msv_visibility, Integer.valueOf(VISIBLE));
                    child.setVisibility(INVISIBLE);
                }
            }

            mSearchSrcTextView.requestFocus();
        }
    };

    private final Animator.AnimatorListener mHideListener = new AnimatorListenerAdapter() {
        // Siblings are restored before the shrink runs, so they show through the closing circle.
        // The restore reads the tag written on expand, and then removes the tag from the child.
        // clearFocus() takes focus from the text field, which hides the keyboard.
        @Override
        public void onAnimationStart(Animator animation) {
            // Show the hidden search view's children.
            for (int i = 0; i < getChildCount() - 1; i++) {
                View child = getChildAt(i);
                Integer visibility = (Integer) child.getTag(R.id.msv_visibility);
                if (visibility != null) {
                    child.setVisibility(visibility);
                    child.setTag(R.id.msv_visibility, null);
                }
            }

            clearFocus();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The frame is hidden only once the shrink ends. isSearchViewExpanded therefore
            // reports true during both animations.
            mSearchEditFrame.setVisibility(INVISIBLE);
            clearQuery();
        }
    };

    /**
     * Inflated without attaching, then added by the constructor as the final step. Every later
     * child is inserted at index 0, so this frame stays last and is drawn on top.
     */
    private final View mSearchEditFrame;
    private final TextView mSearchSrcTextView;
    private final ImageView mClearButton;
    private final ImageView mVoiceButton;
    private final ImageView mCollapseButton;

    private final CharSequence mDefaultQueryHint;
    private CharSequence mQueryHint;

    private final Intent mVoiceSearchIntent;

    private SearchView.OnQueryTextListener mOnQueryChangeListener;

    /**
     * Set only while clearFocus runs. requestFocus reads it to refuse focus, so focus cannot land
     * back in the text field in the middle of a clear.
     */
    private boolean mClearingFocus;
    private boolean mVoiceSearchAllowed;
    /**
     * Last query text seen by the TextWatcher, used to skip events whose text has not changed.
     */
    private String mOldQueryText;

    public SearchBarLayout(Context context) {
        this(context, null);
    }

    public SearchBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
    }

    public SearchBarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes fall back to the AppCompat action-bar SearchView style when neither the
        // layout nor the theme attribute supplies them.
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.SearchBarLayout, defStyleAttr, R.style.Widget_AppCompat_SearchView_ActionBar);

        // The child views must be found before the setters below run, because those setters write
        // into them.
        mSearchEditFrame = LayoutInflater.from(context).inflate(R.layout.msv_search_layout, this, false);
        mSearchEditFrame.setClickable(true);
        mSearchSrcTextView = (TextView) mSearchEditFrame.findViewById(R.id.search_src_text);
        mClearButton = (ImageView) mSearchEditFrame.findViewById(R.id.search_clear_btn);
        mVoiceButton = (ImageView) mSearchEditFrame.findViewById(R.id.search_voice_btn);
        mCollapseButton = (ImageView) mSearchEditFrame.findViewById(R.id.search_up_btn);

        setQueryBackgroundResource(array.getResourceId(R.styleable.SearchBarLayout_queryBackground, android.R.color.transparent));
        setCloseIconResource(array.getResourceId(R.styleable.SearchBarLayout_closeIcon, R.drawable.msv_ic_action_clear));
        setVoiceIconResource(array.getResourceId(R.styleable.SearchBarLayout_voiceIcon, R.drawable.msv_ic_action_voice_search));
        mDefaultQueryHint = array.getText(R.styleable.SearchBarLayout_defaultQueryHint);
        mQueryHint = array.getText(R.styleable.SearchBarLayout_queryHint);
        updateQueryHint();
        setImeOptions(array.getInteger(R.styleable.SearchBarLayout_android_imeOptions, EditorInfo.IME_ACTION_SEARCH));
        setInputType(array.getInt(R.styleable.SearchBarLayout_android_inputType,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER));
        // The default limit is 32767 characters.
        setMaxLength(array.getInt(R.styleable.SearchBarLayout_android_maxLength, 0x7FFF));
        array.recycle();

        mClearButton.setOnClickListener(mOnClickListener);
        mVoiceButton.setOnClickListener(mOnClickListener);
        mCollapseButton.setOnClickListener(mOnClickListener);
        // Listeners are attached only after the initial setup, so the constructor's own changes do
        // not reach the watcher.
        mSearchSrcTextView.addTextChangedListener(mTextWatcher);
        mSearchSrcTextView.setOnEditorActionListener(mOnEditorActionListener);
        mSearchSrcTextView.setOnFocusChangeListener(mOnFocusChangeListener);

        mVoiceSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mVoiceSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This starts with voice search off and runs updateVoiceButton once, so the voice button
        // begins GONE.
        setVoiceSearchAllowed(false);

        addView(mSearchEditFrame);
    }

    @Override
    public void addView(View child) {
        // Children from XML or code go to index 0, ahead of the search frame, which keeps the
        // frame as the top-most child.
        addView(child, 0);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, 0, params);
    }

    public Drawable getQueryBackground() {
        return mSearchEditFrame.getBackground();
    }

    public void setQueryBackground(Drawable background) {
        ViewCompat.setBackground(mSearchEditFrame, background);
    }

    public final void setQueryBackgroundColor(@ColorInt int color) {
        setQueryBackground(new ColorDrawable(color));
    }

    public final void setQueryBackgroundResource(@DrawableRes int resId) {
        setQueryBackground(AppCompatResources.getDrawable(getContext(), resId));
    }

    @Nullable
    public CharSequence getQueryHint() {
        // An empty or null custom hint falls back to the default hint from attributes.
        return TextUtils.isEmpty(mQueryHint) ? mDefaultQueryHint : mQueryHint;
    }

    public void setQueryHint(@StringRes int hintId) {
        mQueryHint = getResources().getText(hintId);
        updateQueryHint();
    }

    public void setQueryHint(@Nullable CharSequence hint) {
        mQueryHint = hint;
        updateQueryHint();
    }

    private void updateQueryHint() {
        CharSequence hint = getQueryHint();
        // A null hint is shown as an empty hint.
        mSearchSrcTextView.setHint(hint == null ? "" : hint);
    }

    public Drawable getCloseIcon() {
        return mClearButton.getDrawable();
    }

    public void setCloseIcon(Drawable closeIcon) {
        mClearButton.setImageDrawable(closeIcon);
    }

    public final void setCloseIconResource(@DrawableRes int resId) {
        setCloseIcon(AppCompatResources.getDrawable(getContext(), resId));
    }

    public Drawable getVoiceIcon() {
        return mVoiceButton.getDrawable();
    }

    public void setVoiceIcon(Drawable voiceIcon) {
        mVoiceButton.setImageDrawable(voiceIcon);
    }

    public final void setVoiceIconResource(@DrawableRes int resId) {
        setVoiceIcon(AppCompatResources.getDrawable(getContext(), resId));
    }

    public int getImeOptions() {
        return mSearchSrcTextView.getImeOptions();
    }

    public int getInputType() {
        return mSearchSrcTextView.getInputType();
    }

    public void setImeOptions(int imeOptions) {
        mSearchSrcTextView.setImeOptions(imeOptions);
    }

    public void setInputType(int inputType) {
        mSearchSrcTextView.setInputType(inputType);
    }

    public void setMaxLength(int length) {
        // The new LengthFilter is put in front of the existing filters, which are all kept. A
        // second call therefore leaves both length filters active, and the smaller limit governs.
        InputFilter[] oldFilters = mSearchSrcTextView.getFilters();
        InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        newFilters[0] = new InputFilter.LengthFilter(length);
        System.arraycopy(oldFilters, 0, newFilters, 1, oldFilters.length);
        mSearchSrcTextView.setFilters(newFilters);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // The clearing check comes first, so focus requests made during clearFocus fail even when
        // the view is focusable.
        if (mClearingFocus) {
            return false;
        }
        if (!isFocusable()) {
            return false;
        }
        // Focus goes to the text field first. The layout itself takes focus only if the field
        // refuses.
        return mSearchSrcTextView.requestFocus(direction, previouslyFocusedRect)
                || super.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void clearFocus() {
        // The flag is raised around both clears, so any focus search they trigger is rejected by
        // requestFocus.
        mClearingFocus = true;
        super.clearFocus();
        mSearchSrcTextView.clearFocus();
        mClearingFocus = false;
    }

    public void setOnQueryTextListener(SearchView.OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public boolean isVoiceSearchAllowed() {
        return mVoiceSearchAllowed;
    }

    public void setVoiceSearchAllowed(boolean allowed) {
        mVoiceSearchAllowed = allowed;
        updateVoiceButton();
    }

    public void setMenuItem(MenuItem item) {
        // Returning true consumes the click, so the item's other click handling does not run.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                expandSearchView();
                return true;
            }
        });
    }

    private void onVoiceClicked() {

    }

    private boolean isVoiceSearchAvailable() {
        // The package manager is asked whether any activity handles the speech-recognition intent.
        // This query runs on every text change via updateVoiceButton.
        return getContext().getPackageManager().resolveActivity(mVoiceSearchIntent,
                PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private void updateClearButton() {
        boolean isNotEmpty = !TextUtils.isEmpty(mSearchSrcTextView.getText());
        // The clear button is shown only while the field has text.
        mClearButton.setVisibility(isNotEmpty ? VISIBLE : GONE);
    }

    private void updateVoiceButton() {
        // The local is true when the field is empty. The voice button is therefore shown only on
        // an empty field, when voice search is allowed and a recognizer activity resolves.
        boolean isNotEmpty = TextUtils.isEmpty(mSearchSrcTextView.getText());
        int visibility = GONE;
        if (isVoiceSearchAllowed() && isVoiceSearchAvailable() && isNotEmpty) {
            visibility = VISIBLE;
        }
        mVoiceButton.setVisibility(visibility);
    }

    public boolean isSearchViewExpanded() {
        // Visibility is switched at the start of the expand animation and at the end of the
        // collapse, not when the animations finish.
        return mSearchEditFrame.getVisibility() == VISIBLE;
    }

    public void expandSearchView() {
        float[] pos = calculateRevealCenterAndRadius();
        // The reveal runs from radius 0 to the full radius. The show listener then hides the
        // siblings and focuses the field.
        Animator reveal = ViewAnimationUtils.createCircularReveal(mSearchEditFrame, (int) pos[0], (int) pos[1],
                0, pos[2]);
        reveal.addListener(mShowListener);
        reveal.start();
    }

    public CharSequence getQuery() {
        return mSearchSrcTextView.getText();
    }

    public void setQuery(CharSequence query) {
        mSearchSrcTextView.setText(query);
    }

    public void clearQuery() {
        mSearchSrcTextView.setText(null);
    }

    public void collapseSearchView() {
        float[] pos = calculateRevealCenterAndRadius();
        // The hide listener restores the siblings as the shrink begins and hides the frame when it
        // ends.
        Animator reveal = ViewAnimationUtils.createCircularReveal(mSearchEditFrame, (int) pos[0], (int) pos[1],
                pos[2], 0);
        reveal.addListener(mHideListener);
        reveal.start();
    }

    // Center lies half the frame's height in from the end edge; radius reaches the farthest corner.
    @NonNull
    private float[] calculateRevealCenterAndRadius() {
        // For example, with a width of 1080 and a height of 168, cX starts at 84. In left-to-right
        // layouts it becomes 996, and in right-to-left layouts it stays at 84.
        int cX = (mSearchEditFrame.getHeight() >> 1);
        if (ViewCompat.getLayoutDirection(this) != LAYOUT_DIRECTION_RTL) {
            cX = mSearchEditFrame.getWidth() - cX;
        }
        int cY = (mSearchEditFrame.getHeight() >> 1);
        // Continuing the example, dX = max(996, 84) = 996 and dY = 84. The radius is hypot(996,
        // 84), about 999.5, which covers the whole frame.
        int dX = Math.max(cX, mSearchEditFrame.getWidth() - cX);
        int dY = Math.max(cY, mSearchEditFrame.getHeight() - cY);
        float radius = (float) Math.hypot(dX, dY);
        return new float[]{cX, cY, radius};
    }
}
