/*
 * Shows a modal advisory dialog with a dismiss button and two links that open the terms and
 * conditions in WebContentActivity. onCreateView inflates the layout and wires the dismiss button,
 * the first link and the consent text. onActivityCreated then sizes the window from the host
 * activity's display metrics, makes the dialog non-cancelable and wires the second link. The width
 * and height getters need the fragment to be attached to an activity.
 */
package ph.com.telvanix.sm.smac.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.activities.MainActivity
import ph.com.telvanix.smac.core.AppController
import ph.com.telvanix.smac.core.ui.WebContentActivity
import ph.com.telvanix.smac.core.ui.WebContentUtils

class AdvisoryFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.member_advisory_dialog, container, false)

        val dismiss = view.findViewById<View>(R.id.dismiss_button)
        dismiss?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        // Opens the terms only when the host is MainActivity, but dismisses the dialog in every
        // case.
        val tcButton = view.findViewById<View>(R.id.btn_show_tc)
        tcButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val activity = activity
                if (activity is MainActivity) {
                    val intent = Intent(context, WebContentActivity::class.java)
                    intent.data = AppController.getTermsAndConditionsUri()
                    context?.startActivity(intent)
                }
                dismiss()
            }
        })

        // This looks up the same view as dismiss above, but through a non-null type, so a missing
        // button throws here instead of being skipped.
        val btnDone: View = view.findViewById(R.id.dismiss_button)
        btnDone.isEnabled = true
        // The consent TextView id comes from a different R class than the rest of this layout.
        WebContentUtils.setupConsentView(view.findViewById<TextView>(com.mci.mysmac.sm.R.id.consent), R.string.action_done)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        try {
            // The window takes the full screen width and three quarters of the height; for
            // example, a 1080 by 1920 screen gives 1080 by 1440.
            dialog?.window?.setLayout(width.toInt(), (height * .75f).toInt())
            // Non-cancelable, so back presses and outside taps leave the dialog open; only the
            // buttons close it.
            dialog?.setCancelable(false)
        } catch (e: NoSuchMethodException) {
        }

        // Needs the view from onCreateView. Unlike btn_show_tc, this link keeps the dialog open
        // after starting the activity.
        val tcButton = view!!.findViewById<TextView>(R.id.goto_tc)
        tcButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(activity as Context, WebContentActivity::class.java)
                intent.data = AppController.getTermsAndConditionsUri()
                startActivity(intent)
            }
        })
    }

    /**
     * get screen dimension
     */
    private fun getScreenDimension(activity: Activity): DisplayMetrics {
        // Reads the default display's metrics into a fresh DisplayMetrics from the activity's
        // WindowManager.
        val metrics = DisplayMetrics()
        val wm = activity.getWindowManager()
        wm.getDefaultDisplay().getMetrics(metrics)
        return metrics
    }

    private fun getScreenDensity(activity: Activity): Float {
        val displayMetrics = activity.getResources()
        return displayMetrics.getDisplayMetrics().density
    }

    /**
     * Throws TypeCastException when the fragment has no activity, for example before attach or
     * after detach.
     */
    val width: Float
        get() {
            val activity = activity ?: throw TypeCastException("null cannot be cast to non-null type android.app.Activity")
            return getScreenDimension(activity).widthPixels.toFloat()
        }

    val height: Float
        get() {
            val activity = activity ?: throw TypeCastException("null cannot be cast to non-null type android.app.Activity")
            return getScreenDimension(activity).heightPixels.toFloat()
        }

    /**
     * Fixed consent wording joined into one string, with a blank line between its two paragraphs.
     */
    private fun getAgreementLabel(): String {
        val sb = "I understand and agree that by clicking the applicable icon or button, I am giving " +
                "my consent to Northwind Rewards and its Service Group to collect, store, access, share, " +
                "process, and/or destroy copies of my personal data in relation to my Membership " +
                "(about data collection & processing).\n\n" +
                "I likewise certify that I have read, understood, and agree to be bound by the updated " +
                "Terms & Conditions and Privacy Policy of the Northwind Rewards Loyalty Program. " +
                "Furthermore, I hereby confirm that all information I have provided in this form are true and correct."
        return sb
    }
}
