/*
 * Intercepts AlertDialog.Builder create calls, Dialog show calls and OnShowListener onShow
 * executions to log each dialog's screen layout against its top-level activity. Each of the three
 * pointcuts matches only while isDialogEnabled returns true, and excludes code inside this aspect
 * so the advice cannot match itself. The advice methods coordinate through createHash and
 * onShowHash, keys built from the dialog's toString plus "create" or "onShow". Each path checks
 * the key left by the others, which stops the same dialog being logged twice as it passes from
 * create to show to onShow.
 */
package com.tl.uic.teacuts.aspects;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.util.Log;

import com.tl.uic.Tealeaf;
import com.tl.uic.teacuts.util.TLHelper;
import com.tl.uic.util.DialogLogScreenTask;

import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LayoutAspect extends BaseAspect {
	/**
	 * Key of the last dialog seen by the create advice. The show and onShow advice compare against
	 * it; one field means only the most recent dialog is remembered.
	 */
	private String createHash;
	/**
	 * Key set by the show and onShow advice; the create advice compares against it.
	 */
	private String onShowHash;
	private static final String TAG = "LayoutAspect";

	/**
	 * Adds this aspect instance to the counter only when auto instrumentation is on.
	 */
	LayoutAspect() {
		if (isAutoInstrumentationEnabled()) {
			aspectjCounter.increment(toString());
		}
	}

	// The if() condition: only match while dialog capture is enabled.
	@Pointcut("if() && (!within(com.tl.uic.teacuts.aspects.LayoutAspect) && (execution(public void onShow(..)) && (target(onShowListener) && args(dialog))))")
	public static boolean onShowAlertDialog(OnShowListener onShowListener, DialogInterface dialog) {
		return isDialogEnabled();
	}

	@Before("onShowAlertDialog(onShowListener, dialog)")
	public void beforeOnShowAlertDialog(OnShowListener onShowListener,
			DialogInterface dialog) {
		// The cast expects the matched DialogInterface argument to be a Dialog instance.
		Activity rootActivity = TLHelper.getActivity(((Dialog) dialog).getContext());

		// If dialog.toString() gives "D@1a", the keys are "D@1acreate" and "D@1aonShow".
		String alertDialogCreateHash = dialog.toString() + "create";
		String alertDialogOnShowHash = dialog.toString() + "onShow";

		// Dialogs already handled on create are not logged again here.
		if ((createHash == null || !alertDialogCreateHash.equals(createHash))) {
			if(rootActivity != null) {
		        // Walks up getParent so the layout is logged against the outermost activity, not a
		        // nested child.
		        while(rootActivity.getParent() != null) {
		            rootActivity = rootActivity.getParent();
		        }
		        new DialogLogScreenTask(rootActivity,
		                "", (Dialog) dialog, Tealeaf.getCurrentSessionId()).execute();
				aspectjCounter.increment(alertDialogOnShowHash);
				// Recording this key makes the create advice skip a dialog already logged here.
				onShowHash = alertDialogOnShowHash;
			} else
				Log.e(TAG, "Unexpected null activity in OnShowListener.");
		}
	}

	// The if() condition: only match while dialog capture is enabled.
	@Pointcut("if() && (!within(com.tl.uic.teacuts.aspects.LayoutAspect) && call(* android..*.app.AlertDialog.Builder+.create(..)))")
	public static boolean onAlertDialogCreate() {
		return isDialogEnabled();
	}

	/**
	 * Runs after create returns normally, with the built dialog bound as the argument.
	 */
	@AfterReturning(pointcut = "onAlertDialogCreate()", argNames = "dialog", returning = "dialog")
	public void afterReturningAlertDialogCreate(Dialog dialog) {

		String alertDialogCreateHash = dialog.toString() + "create";
		String alertDialogOnShowHash = dialog.toString() + "onShow";
		Activity rootActivity = TLHelper.getActivity(dialog.getContext());

		if ((onShowHash == null || !alertDialogOnShowHash.equals(onShowHash))) {
			if(rootActivity != null) {
		        while(rootActivity.getParent() != null) {
		            rootActivity = rootActivity.getParent();
		        }
		        Tealeaf.logScreenLayoutSetOnShowListener(rootActivity, dialog);
				aspectjCounter.increment(alertDialogCreateHash);
				createHash = alertDialogCreateHash;
			} else
				Log.e(TAG, "Unexpected null activity in Create.");
		}
	}

	// The if() condition: only match while dialog capture is enabled.
	@Pointcut("if() && (!within(com.tl.uic.teacuts.aspects.LayoutAspect) && (call(* android.app.Dialog+.show(..)) && target(dialog)))")
	public static boolean onAlertDialogShow(Dialog dialog) {
		return isDialogEnabled();
	}

	@Before("onAlertDialogShow(dialog)")
	public void beforeAlertDialogShow(Dialog dialog) {

		String alertDialogCreateHash = dialog.toString() + "create";
		String alertDialogOnShowHash = dialog.toString() + "onShow";

		Activity rootActivity = TLHelper.getActivity(dialog.getContext());

		if ((createHash == null || !alertDialogCreateHash.equals(createHash))) {
			if(rootActivity != null) {
		        while(rootActivity.getParent() != null) {
		            rootActivity = rootActivity.getParent();
		        }
		        Tealeaf.logScreenLayoutSetOnShowListener(rootActivity, dialog);

				// Unlike the other paths, this counts by activity and current logical page rather
				// than by dialog key.
				aspectjCounter.increment(rootActivity.toString() + "Dialog:  " + Tealeaf.getCurrentLogicalPage());
				onShowHash = alertDialogOnShowHash;
			} else
				Log.e(TAG, "Unexpected null activity in Create.");
		}
	}
}
