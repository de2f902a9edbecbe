/*
 * Weaves into the app's UI callbacks so that user interactions are logged through Tealeaf before
 * the app's own handler runs. Each @Pointcut method pairs an execution pattern with an if() test,
 * and its static boolean, read from the BaseAspect flags, decides at run time whether the matching
 * advice fires. Activity onCreate and Fragment onCreateView are handled differently: they hand the
 * new view tree to a TeaCutsOnGlobalLayoutListener, which captures layouts later. Each advice also
 * increments the shared aspectjCounter with a key built from the target's toString plus the
 * callback name. AspectJ obtains the single instance through aspectOf.
 */
package com.tl.uic.teacuts.aspects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ibm.eo.EOCore;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;
import com.tl.uic.teacuts.util.TLHelper;
import com.tl.uic.teacuts.util.TeaCutsOnGlobalLayoutListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class UIEventAspect extends BaseAspect {

    private static final int POST_DELAYED = 0;
    private static final String TAG = UIEventAspect.class.getName();
    /**
     * Holds the one instance, created on the first aspectOf call and returned on every later call.
     */
    private static UIEventAspect ajc$perSingletonInstance = null;

    /**
     * Synchronized so that two threads making the first call at the same time still create only
     * one instance.
     */
    public static synchronized UIEventAspect aspectOf() {
        if (ajc$perSingletonInstance == null) {
            ajc$perSingletonInstance = new UIEventAspect();
        }
        return ajc$perSingletonInstance;
    }

    /**
     * The instance's own creation is counted only while auto instrumentation is on, keyed by the
     * default toString.
     */
    UIEventAspect() {
        if (isAutoInstrumentationEnabled()) {
            aspectjCounter.increment(toString());
        }
    }

    @AfterReturning(pointcut="onCreateActivity(a)", argNames = "a")
    public void afterCreateActivity(Activity a, JoinPoint.StaticPart js) {
        String methodName = js.getSignature().getName();
        aspectjCounter.increment(a.toString() + methodName + "after");
        // rootView stays null unless every link from activity to window, decor view and root view
        // is present; if any link is missing, no listener is added.
        View rootView = null;
        if(a != null
            && a.getWindow() != null
            && a.getWindow().getDecorView() != null
            && a.getWindow().getDecorView().getRootView() != null) {
            rootView = a.getWindow().getDecorView().getRootView();
        }

        // Only a live observer is used, since adding a listener to a dead ViewTreeObserver throws
        // IllegalStateException.
        if(rootView != null
            && rootView.getViewTreeObserver() != null
            && rootView.getViewTreeObserver().isAlive()) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new TeaCutsOnGlobalLayoutListener(this, a, rootView));
        }
    }

    @AfterReturning(pointcut="onCreateViewFragment(f)", argNames="f,v", returning="v")
    public void afterCreateViewFragment(Fragment f, View v, JoinPoint.StaticPart js) {
        String methodName = js.getSignature().getName();
        aspectjCounter.increment(f.toString() + methodName + "after");
        if( v != null
            && v.getViewTreeObserver() != null
            && v.getViewTreeObserver().isAlive()) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new TeaCutsOnGlobalLayoutListener(this, f.getActivity(), v));
        }
    }

    @Before(value="onClick(onClicklistener, view)", argNames = "onClicklistener,view")
    public void beforeOnClick(View.OnClickListener onClicklistener, View view) {
        Tealeaf.logEvent(view, "Click");
        aspectjCounter.increment(view.toString() + "onClick");
    }

    @Before(value="onLongClick(onLongClicklistener, view)", argNames = "onLongClicklistener,view")
    public void beforeOnLongClick(View.OnLongClickListener onLongClicklistener, View view) {
        Tealeaf.logEvent(view, "onLongClick");
        aspectjCounter.increment(view.toString() + "onLongClick");
    }

    @Before(value="onDialogClick(onClickListener, dialog, which)", argNames = "onClickListener,dialog,which")
    public void beforeDialogClick(DialogInterface.OnClickListener onClickListener, DialogInterface dialog, int which) {
        Activity act = TLHelper.getActivity(((Dialog)dialog).getContext());
        if (act != null) {
            // Climbs to the outermost parent activity so that the layout is logged against the
            // top-level screen rather than an embedded child activity.
            while (act.getParent() != null) {
                act = act.getParent();
            }

            Tealeaf.logDialogEvent(dialog, which);
            aspectjCounter.increment(dialog.toString() + which + "DialogButtonClick");

            // The delay comes from the "DefaultAutoLayoutDelay" config item and is passed straight
            // to logScreenLayout along with the current logical page.
            int triggerLayoutDelay = EOCore.getConfigItemInt("DefaultAutoLayoutDelay", TealeafEOLifecycleObject.getInstance());
            Tealeaf.logScreenLayout(act, Tealeaf.getCurrentLogicalPage(), triggerLayoutDelay);
            aspectjCounter.increment(act.toString() + "Dialog:  " + Tealeaf.getCurrentLogicalPage());
        } else {
            Log.e(TAG,"Unexpected null activity in DialogInterface.OnClickListener.");
        }
    }

    @Before(value="onListItemClick(lv, v, position, id)", argNames = "lv,v,position,id")
    public void beforeListItemClick(AdapterView<?> lv, View v, int position, long id, JoinPoint.StaticPart js) {
        // A null item view returns early, so neither a log entry nor a counter increment happens.
        if (v == null) {
            Log.d(TAG, "No view is selected.");
            return;
        }
        // Spinner selections are logged together with the Spinner itself, and other adapter views
        // log a plain ItemClick.
        if (lv instanceof Spinner) {
            Tealeaf.logSpinnerEvent(v, "ItemSelected", (Spinner) lv);
        } else {
            Tealeaf.logEvent(v, "ItemClick");
        }
        String methodName = js.getSignature().getName();
        aspectjCounter.increment(lv.toString() + methodName);
    }

    @Before(value="onSeekBarChanged(onSeekBarChangeListener, view)", argNames = "onSeekBarChangeListener,view")
    public void beforeSeekBarChanged(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener, SeekBar view) {
        Tealeaf.logEvent(view, "StopTrackingTouch");
        aspectjCounter.increment(view.toString() + "onStopTrackingTouch");
    }

    @Before(value="onRatingChanged(onRatingBarChangeListener, view, rating, fromUser)", argNames = "onRatingBarChangeListener,view,rating,fromUser")
    public void beforeRatingChanged(RatingBar.OnRatingBarChangeListener onRatingBarChangeListener, RatingBar view, float rating, boolean fromUser) {
        Tealeaf.logEvent(view, "RatingChanged");
        aspectjCounter.increment(view.toString() + "onRatingChanged");
    }

    @Before(value="onRadioGroupCheckedChanged(onCheckedChangeListener, group, checkedId)", argNames = "onCheckedChangeListener,group,checkedId")
    public void beforeRadioGroupCheckedChanged(RadioGroup.OnCheckedChangeListener onCheckedChangeListener, RadioGroup group, int checkedId) {
        // Logs the checked button rather than the group. When the selection is cleared,
        // getCheckedRadioButtonId is -1 and findViewById gives null.
        View radioview = group.findViewById(group.getCheckedRadioButtonId());
        Tealeaf.logEvent(radioview, "CheckedChanged");
        aspectjCounter.increment(group.toString() + "onCheckedChanged");
    }

    @Before(value = "onCheckBoxCheckedChanged(onCheckedChangeListener, button, isChecked)", argNames = "onCheckedChangeListener,button,isChecked")
    public void beforeCheckBoxCheckedChanged(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, CompoundButton button, boolean isChecked) {
        Tealeaf.logEvent(button, "CheckedChanged");
        // isChecked is part of the key, so checking and unchecking the same button are counted
        // under separate keys.
        aspectjCounter.increment(button.toString() + isChecked + "onCheckedChanged");
    }

    @Before(value="onDateChanged(onDateChangedListener, view, year, monthOfYear, dayOfMonth)", argNames = "onDateChangedListener,view,year,monthOfYear,dayOfMonth")
    public void beforeDateChanged(DatePicker.OnDateChangedListener onDateChangedListener, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Tealeaf.logEvent(view, "DateChanged");
        aspectjCounter.increment(view.toString() + "onDateChanged");
    }

    @Before(value="onFocusChange(onFocusChangelistener, view, hasFocus)", argNames = "onFocusChangelistener,view,hasFocus")
    public void beforeFocusChange(View.OnFocusChangeListener onFocusChangelistener, View view, boolean hasFocus) {
        if(view instanceof TextView) {
            Context con = view.getContext();
            InputMethodManager imm = (InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE);
            // This KeyboardView is never added to the screen; it serves only as the view that
            // carries the keyboard show and hide events.
            KeyboardView sp = new KeyboardView(con.getApplicationContext(),null);
            // Order differs by direction: on gaining focus the keyboard-show event precedes
            // OnFocusChange_In, and on losing focus OnFocusChange_Out precedes the hide and the
            // keyboard-hide event.
            if (hasFocus) {
               imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
               Tealeaf.logEvent(sp,"UIKeyboardDidShowNotification");
               Tealeaf.logEvent(view, "OnFocusChange_In");
            } else {
               Tealeaf.logEvent(view, "OnFocusChange_Out");
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
               Tealeaf.logEvent(sp,"UIKeyboardDidHideNotification");
            }
        }
        aspectjCounter.increment(view.toString() + "onFocusChange");
    }

    @Before(value="onDispatchTouchEvent(a, e)", argNames = "a,e")
    public void beforeDispatchTouchEvent(Activity a, MotionEvent e) {
        Tealeaf.dispatchTouchEvent(a, e);
        aspectjCounter.increment(a.toString() + "dispatchTouchEvent");
    }

    @Before(value="onNavigationDrawerToggle(v)", argNames = "v")
    public void beforeNavigationDrawerToggle(View v, JoinPoint.StaticPart js) {
        String methodName = js.getSignature().getName();
        if(methodName.equals("onDrawerOpened")) {
            Tealeaf.logEvent(v, "OnDrawerOpened");
        } else {
            Tealeaf.logEvent(v, "OnDrawerClosed");
        }
        // The key uses the view's context rather than the view, so opens and closes are counted
        // per screen.
        aspectjCounter.increment(v.getContext() + methodName);
    }

    /**
     * Matches only subclasses of the android.support ActionBarDrawerToggle, and the single View
     * argument is bound as v.
     */
    @Pointcut(value="if() && (" +
            "execution(public void android.support.*.app.ActionBarDrawerToggle+.onDrawerOpened(..)) || " +
            "execution(public void android.support.*.app.ActionBarDrawerToggle+.onDrawerClosed(..))" +
            ") && args(v)", argNames = "v")
    public static boolean onNavigationDrawerToggle(View v) {
        return isNavigationDrawerToggleEnabled();
    }

    /**
     * Layout capture on Activity creation runs only when TextView or EditText capture is enabled.
     */
    @Pointcut(value="if() && (" +
            "execution(* android.app.Activity+.onCreate(..)) && target(activity)" +
            ")", argNames = "activity")
    public static boolean onCreateActivity(Activity activity) {
        return isTextViewEnabled() || isEditTextEnabled();
    }

    /**
     * Uses the same flags as the Activity case, so fragment layout capture turns on and off
     * together with it.
     */
    @Pointcut(value="if() && (" +
            "execution(* androidx.fragment.app.Fragment+.onCreateView(..)) && target(f)" +
            ")", argNames = "f")
    public static boolean onCreateViewFragment(Fragment f) {
        return isTextViewEnabled() || isEditTextEnabled();
    }

    /**
     * Matches any public onClick whose target is a View.OnClickListener and whose single argument
     * binds as the view. It excludes the aspect and the layout listener so that their own code is
     * not logged.
     */
    @Pointcut(value="if() && (" +
            "execution(public void onClick(..)) && (" +
                "!within((com.tl.uic.teacuts.aspects.UIEventAspect || com.tl.uic.teacuts.util.TeaCutsOnGlobalLayoutListener)) && (" +
                    "target(onClicklistener) && args(view)" +
                ")" +
            ")" +
            ")", argNames = "onClicklistener,view")
    public static boolean onClick(View.OnClickListener onClicklistener, View view) {
        return isAutoInstrumentationEnabled();
    }

    @Pointcut(value="if() && (" +
            "execution(public boolean onLongClick(..)) && (" +
            "!within((com.tl.uic.teacuts.aspects.UIEventAspect || com.tl.uic.teacuts.util.TeaCutsOnGlobalLayoutListener)) && (" +
            "target(onLongClicklistener) && args(view)" +
            ")" +
            ")" +
            ")", argNames = "onLongClicklistener,view")
    public static boolean onLongClick(View.OnLongClickListener onLongClicklistener, View view) {
        return isAutoInstrumentationEnabled();
    }

    /**
     * Differs from the view onClick pointcut by taking two arguments (dialog, which) and is gated
     * by the dialog flag instead of auto instrumentation.
     */
    @Pointcut(value="if() && (" +
            "execution(public void onClick(..)) && (target(onClickListener) && args(dialog, which))" +
            ")", argNames = "onClickListener,dialog,which")
    public static boolean onDialogClick(DialogInterface.OnClickListener onClickListener, DialogInterface dialog, int which) {
        return isDialogEnabled();
    }

    /**
     * Four callback names share one pointcut, and args requires exactly the (AdapterView, View,
     * int, long) shape to bind.
     */
    @Pointcut(value="if() && (" +
            "(execution(public void onListItemClick(..)) || " +
             "execution(public void onItemSelected(..)) || " +
             "execution(public void onItemClick(..)) || " +
             "execution(public boolean onItemLongClick(..))) && " +
             "args(lv, view, position, id)" +
            ")", argNames = "lv,view,position,id")
    public static boolean onListItemClick(AdapterView<?> lv, View view, int position, long id) {
        return isAutoInstrumentationEnabled();
    }

    @Pointcut(value="if() && (" +
            "execution(public void onStopTrackingTouch(..)) && (target(onSeekBarChangeListener) && args(view))" +
            ")", argNames = "onSeekBarChangeListener,view")
    public static boolean onSeekBarChanged(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener, SeekBar view) {
        return isAutoInstrumentationEnabled();
    }

    @Pointcut(value="if() && (" +
            "execution(public void onRatingChanged(..)) && (target(onRatingBarChangeListener) && args(view, rating, fromUser))" +
            ")", argNames = "onRatingBarChangeListener,view,rating,fromUser")
    public static boolean onRatingChanged(RatingBar.OnRatingBarChangeListener onRatingBarChangeListener, RatingBar view, float rating, boolean fromUser) {
        return isAutoInstrumentationEnabled();
    }

    /**
     * Shares the onCheckedChanged name with the checkbox pointcut below, and the two are told
     * apart by argument types: (RadioGroup, int) here, (CompoundButton, boolean) there.
     */
    @Pointcut(value="if() && (" +
            "execution(public void onCheckedChanged(..)) && (target(onCheckedChangeListener) && args(view, checkedId))" +
            ")", argNames = "onCheckedChangeListener,view,checkedId")
    public static boolean onRadioGroupCheckedChanged(RadioGroup.OnCheckedChangeListener onCheckedChangeListener, RadioGroup view, int checkedId) {
        return isAutoInstrumentationEnabled();
    }

    @Pointcut(value="if() && (" +
            "execution(public void onCheckedChanged(..)) && (target(onCheckedChangeListener) && args(button, isChecked))" +
            ")", argNames = "onCheckedChangeListener,button,isChecked")
    public static boolean onCheckBoxCheckedChanged(CompoundButton.OnCheckedChangeListener onCheckedChangeListener, CompoundButton button, boolean isChecked) {
        return isAutoInstrumentationEnabled();
    }

    @Pointcut(value="if() && (" +
            "execution(public void onDateChanged(..)) && (target(onDateChangedListener) && args(view, year, monthOfYear, dayOfMonth))" +
            ")", argNames = "onDateChangedListener,view,year,monthOfYear,dayOfMonth")
    public static boolean onDateChanged(DatePicker.OnDateChangedListener onDateChangedListener, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        return isAutoInstrumentationEnabled();
    }

    /**
     * Excludes this aspect and the layout listener so that focus callbacks inside them are not
     * logged.
     */
    @Pointcut(value="if() && (" +
            "execution(public void onFocusChange(..)) && (!within((com.tl.uic.teacuts.aspects.UIEventAspect || com.tl.uic.teacuts.util.TeaCutsOnGlobalLayoutListener)) && (target(focusChangelistener) && args(view, hasFocus)))" +
            ")", argNames = "focusChangelistener,view,hasFocus")
    public static boolean onFocusChange(View.OnFocusChangeListener focusChangelistener, View view, boolean hasFocus) {
        return isAutoInstrumentationEnabled();
    }

    /**
     * Unlike the click and focus pointcuts, this one excludes only this aspect, not the layout
     * listener.
     */
    @Pointcut(value="if() && (" +
            "execution(public boolean dispatchTouchEvent(..)) && (!within(com.tl.uic.teacuts.aspects.UIEventAspect) && (target(a) && args(e)))" +
            ")", argNames = "a,e")
    public static boolean onDispatchTouchEvent(Activity a, MotionEvent e) {
        return isAutoInstrumentationEnabled();
    }
}
