/*
 * Attaches tracking listeners to a view hierarchy once a layout pass completes. Registered on a
 * ViewTreeObserver, onGlobalLayout walks the root's children depth-first and skips several
 * container types. On each leaf it gives an EditText without a focus listener one that logs focus
 * and keyboard events, registers an EditText that already has one, or gives a TextView without a
 * click listener a click logger. It then removes itself from the observer, so the walk runs once
 * per registration.
 */
package com.tl.uic.teacuts.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerTabStrip;

import com.google.android.material.tabs.TabLayout;
import com.tl.uic.Tealeaf;
import com.tl.uic.teacuts.aspects.BaseAspect;

import java.util.concurrent.CountDownLatch;

@SuppressLint("NewApi")
public class TeaCutsOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Supplies the aspectjCounter that the logged events increment.
     */
    private BaseAspect aspect;
    private Activity activity;
    private View view;
    /**
     * Only stored and handed back through the accessors; nothing in this class counts it down.
     */
    private CountDownLatch countDownLatch;


    public TeaCutsOnGlobalLayoutListener(final BaseAspect aspect, final Activity activity, final View view) {
        init(aspect, activity, view);
    }

    private void init(final BaseAspect aspect, final Activity activity, final View view) {
        this.aspect = aspect;
        this.activity = activity;
        this.view = view;
    }

    public final CountDownLatch getCountDownLatch() {
        return countDownLatch;
    }

    public final void setCountDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
    }

    @Override
    public final void onGlobalLayout() {
        // Only the children are visited; the root view itself gets no leaf listener, even when it
        // is not a ViewGroup.
        if (view instanceof ViewGroup ) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setListenersOnChildren(((ViewGroup) view).getChildAt(i));
            }
        }
        // removeOnGlobalLayoutListener exists from API 16, so lower levels use the older name;
        // removing the listener after one pass stops later layouts from walking and registering
        // the fields again.
        if (Build.VERSION.SDK_INT > 15) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }


    public final void setListenersOnChildren(final View v) {
        // Any non-ViewGroup is treated as a leaf, including views that are neither EditText nor
        // TextView, which get nothing.
        if (!(v instanceof ViewGroup)) {
            setListenersOnLeaf(v);
            return;
        }
        // Recurse over views, skipping spinners, drawer layout, and action bars
        if (v instanceof ViewGroup && !(v instanceof AppCompatSpinner)
                && !(v instanceof DrawerLayout)
                && !(v instanceof TabWidget)
                && !(v instanceof AbsListView)
                //Material Tab
                && !(v instanceof TabLayout)
                //ViewPagerIndicator
                && !(v instanceof PagerTabStrip)
                && !(v instanceof HorizontalScrollView)) {
            // Above API 19, AppCompat and platform Toolbars are skipped together with their
            // children; at API 19 and below they are walked like any other group.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > 19 && ((v instanceof Toolbar) || (v instanceof android.widget.Toolbar)))
                return;
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {

                setListenersOnChildren(vg.getChildAt(i));
            }
        }
    }

    /**
     * The branches are checked in order, and EditText is a TextView subclass. With EditText
     * tracking on, an EditText never reaches the TextView branch. With it off, an EditText (or a
     * Button) without a click listener gets the click logger.
     */
    private void setListenersOnLeaf(final View child) {
        // for edittext fields without listener
        if (BaseAspect.isEditTextEnabled() && child instanceof EditText && child.getOnFocusChangeListener() == null) {

            addFocusAndRegister((EditText) child, activity);
        }
        // for edittext fields with listener
        else if (BaseAspect.isEditTextEnabled() && child instanceof EditText && child.getOnFocusChangeListener() != null) {
            // An existing focus listener is kept, so the field is only registered, and its focus
            // changes are not logged by this class.
            Tealeaf.registerFormField(child, activity);
        }
        else if (BaseAspect.isTextViewEnabled() && child instanceof TextView && !child.hasOnClickListeners()) {
            // Only views with no click listener get one, so an app's own click handling is never
            // replaced.
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tealeaf.logEvent(v, "Click");
                    aspect.aspectjCounter.increment(v.toString() + "onClick");
                }
            });
        }
    }

    private void addFocusAndRegister(EditText edit, final Activity activity) {
        // Reached only when the field had no focus listener, so no app listener is overwritten
        // here.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                logOnFocusChange(v, hasFocus);
            }
        });
        Tealeaf.registerFormField(edit, activity);
        aspect.aspectjCounter.increment(edit.toString() + "registerFormField");

    }

    /**
     * Logs the focus change and shows or hides the soft keyboard.
     * @param focusView view whose focus changed
     * @param fromUser whether the view gained focus
     */
    private void logOnFocusChange(final View focusView, final boolean fromUser) {
        // On gaining focus, the keyboard is forced open, and then a keyboard-shown event and an
        // OnFocusChange_In event are logged, each counted in aspectjCounter.
        if (fromUser) {
            InputMethodManager imm = (InputMethodManager) focusView.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // Show keyboard
            imm.showSoftInput(focusView, android.view.inputmethod.InputMethodManager.SHOW_FORCED);

            // The KeyboardView is created only as the view argument for logEvent and is not added
            // to any layout here.
            Tealeaf.logEvent(new android.inputmethodservice.KeyboardView(focusView.getContext().getApplicationContext(), null), "UIKeyboardDidShowNotification");
            aspect.aspectjCounter.increment(focusView.toString() + "Tealeaf.TLF_UI_KEYBOARD_DID_SHOW_NOTIFICATION");

            Tealeaf.logEvent(focusView, "OnFocusChange_In");
            aspect.aspectjCounter.increment(focusView.toString() + "Tealeaf.TLF_ON_FOCUS_CHANGE_IN");

        } else {
            // On losing focus, the focus-out event is logged before the keyboard is hidden and the
            // keyboard-hidden event follows; only the keyboard-hidden event is counted.
            Tealeaf.logEvent(focusView, "OnFocusChange_Out");

            // Hide keyboard
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) focusView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);

            Tealeaf.logEvent(new android.inputmethodservice.KeyboardView(focusView.getContext().getApplicationContext(), null), "UIKeyboardDidHideNotification");
            aspect.aspectjCounter.increment(focusView.toString() + "Tealeaf.TLF_UI_KEYBOARD_DID_HIDE_NOTIFICATION");
        }
    }

}
