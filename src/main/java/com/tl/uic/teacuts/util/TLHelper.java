/*
 * Supplies ready-made Android listeners whose callbacks forward to UIEventAspect. Each callback
 * first asks the aspect's static condition method with the same arguments, and calls the matching
 * before-advice only when that returns true. The item-click and item-selected listeners also build
 * a JoinPoint.StaticPart describing their callback and pass it to beforeListItemClick. getActivity
 * walks a Context's wrapper chain to find the enclosing Activity.
 */
package com.tl.uic.teacuts.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.tl.uic.teacuts.aspects.UIEventAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TLHelper {


    /**
     * @return OnLongClickListener object, onLongClick is overriden. Calls the UIEventAspect advice if its condition holds
     */
    public static View.OnLongClickListener getOnLongClickListener() {
        // Apart from the advice the listener does nothing, so a view given this listener records
        // long clicks but runs no app behaviour for them.
        return new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The condition and the advice receive the same listener and view pair; when the
                // condition fails the advice is skipped, but the return below is reached either
                // way.
                if (UIEventAspect.onLongClick(this, v)) {
                    UIEventAspect.aspectOf().beforeOnLongClick(this, v);
                }
                // the long click is always consumed
                return true;
            }
        };
    }

    /**
     * @return OnClickListener object, onClick is overriden. Calls the UIEventAspect advice if its condition holds
     */
    public static View.OnClickListener getOnClickListener() {
        // The click does nothing except possibly run the advice, so attaching this listener
        // replaces any earlier click handling on the view.
        return new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (UIEventAspect.onClick(this, v)) {
                    UIEventAspect.aspectOf().beforeOnClick(this, v);
                }
            }
        };
    }

    /**
     * @return OnClickListener object, onClick is overriden for dialog's
     */
    public static DialogInterface.OnClickListener getDialogOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index or button code that Android passes for the dialog click,
                // forwarded unchanged to both the condition and the advice.
                if (UIEventAspect.onDialogClick(this, dialog, which)) {
                    UIEventAspect.aspectOf().beforeDialogClick(this, dialog, which);
                }
            }
        };
    }

    /**
     * @return OnItemClickListener object, onItemClick is overriden.
     */
    public static AdapterView.OnItemClickListener getOnItemClickListener() {

        return new AdapterView.OnItemClickListener() {
            // join point description handed to the advice
            private final JoinPoint.StaticPart staticPart = createStaticPart();

            // Called once per listener instance from the field initializer, so each returned
            // listener carries its own StaticPart describing onItemClick(AdapterView, View, int,
            // long) as a void method execution.
            private JoinPoint.StaticPart createStaticPart() {
                Factory factory = new Factory("TLHelper.java", getClass());
                return factory.makeSJP("method-execution",
                        factory.makeMethodSig("1", "onItemClick", "com.tl.uic.teacuts.util.TLHelper$4",
                        "android.widget.AdapterView:android.view.View:int:long", "arg0:arg1:arg2:arg3", "", "void"), 76);
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Unlike the other callbacks, the condition gets no listener reference; the
                // adapter view, child view, position and row id are forwarded as given.
                if (UIEventAspect.onListItemClick(parent, view, position, id)) {
                    UIEventAspect.aspectOf().beforeListItemClick(parent, view, position, id, staticPart);
                }
            }
        };
    }

    /**
     * @return OnItemSelectedListener object, onItemSelected is overriden
     */
    public static AdapterView.OnItemSelectedListener onItemSelected() {
        return new AdapterView.OnItemSelectedListener() {
            // join point description handed to the advice
            private final JoinPoint.StaticPart staticPart = createStaticPart();

            // Built the same way as the item-click part, but names onItemSelected and the
            // parameters parent, view, pos and id.
            private JoinPoint.StaticPart createStaticPart() {
                Factory factory = new Factory("TLHelper.java", getClass());
                return factory.makeSJP("method-execution",
                        factory.makeMethodSig("1", "onItemSelected", "com.tl.uic.teacuts.util.TLHelper$5",
                        "android.widget.AdapterView:android.view.View:int:long", "parent:view:pos:id", "", "void"), 87);
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, final long id) {
                // Selection goes through the same onListItemClick condition and
                // beforeListItemClick advice as item clicks; only the staticPart passed along
                // differs.
                if (UIEventAspect.onListItemClick(parent, view, pos, id)) {
                    UIEventAspect.aspectOf().beforeListItemClick(parent, view, pos, id, staticPart);
                }
            }

            // Clearing the selection is not reported to the aspect.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }
        };
    }

    /**
     * @return OnSeekBarChangeListener object, onStopTrackingTouch is overriden
     */
    public static SeekBar.OnSeekBarChangeListener getOnSeekBarChangeListener() {
        // Only the end of a drag is reported; progress changes and touch starts do nothing, so one
        // drag produces at most one advice call.
        return new SeekBar.OnSeekBarChangeListener() {


            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (UIEventAspect.onSeekBarChanged(this, seekBar)) {
                    UIEventAspect.aspectOf().beforeSeekBarChanged(this, seekBar);
                }
            }
        };
    }


    /**
     * @return OnCheckedChangeListener object, onCheckedChanged is overriden for check boxes
     */
    public static CompoundButton.OnCheckedChangeListener getOnCheckBoxCheckedChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         final boolean isChecked) {
                // isChecked is the new checked state of the box and is forwarded as is.
                if (UIEventAspect.onCheckBoxCheckedChanged(this, buttonView, isChecked)) {
                    UIEventAspect.aspectOf().beforeCheckBoxCheckedChanged(this, buttonView, isChecked);
                }

            }

        };
    }

    /**
     * @return OnCheckedChangeListener object, onCheckedChanged is overriden for radios
     */
    public static RadioGroup.OnCheckedChangeListener getOnRadioGroupCheckedChangeListener() {
        return new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId) {
                // checkedId is the id of the newly checked radio button, which Android sets to -1
                // when the selection is cleared, and is forwarded unchanged.
                if (UIEventAspect.onRadioGroupCheckedChanged(this, group, checkedId)) {
                    UIEventAspect.aspectOf().beforeRadioGroupCheckedChanged(this, group, checkedId);
                }

            }

        };
    }

    /**
     * @return OnRatingBarChangeListener object, onRatingChanged is overriden
     */
    public static RatingBar.OnRatingBarChangeListener getOnRatingBarChangeListener() {
        return new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar,
                                        final float rating, final boolean fromUser) {
                // rating and fromUser are forwarded as Android supplies them, so the aspect also
                // sees changes that the app made in code.
                if (UIEventAspect.onRatingChanged(this, ratingBar, rating, fromUser)) {
                    UIEventAspect.aspectOf().beforeRatingChanged(this, ratingBar, rating, fromUser);
                }

            }

        };
    }

    /**
     * @return OnDateChangedListener object, onDateChanged is overriden
     */
    public static DatePicker.OnDateChangedListener getOnDateChangedListener() {
        return new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(final DatePicker view, final int year,
                                      final int monthOfYear, final int dayOfMonth) {
                // monthOfYear is forwarded as Android supplies it, which is zero-based, so January
                // arrives as 0.
                if (UIEventAspect.onDateChanged(this, view, year, monthOfYear, dayOfMonth)) {
                    UIEventAspect.aspectOf().beforeDateChanged(this, view, year, monthOfYear, dayOfMonth);
                }
            }
        };

    }

    /**
     * This is a helper funtion added to get the activity from user callback functions.
     * The context may be the activity itself or a ContextWrapper around it.
     *
     * @param context Context of the calling class.
     * @return the activity, or null if none is found
     */
    public static Activity getActivity(Context context) {
        // Unwraps one ContextWrapper level per pass; for example, a ContextThemeWrapper around an
        // Activity yields the Activity on the second pass. An application context, a non-wrapper
        // context or null ends the loop and returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
