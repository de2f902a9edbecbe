/*
 * Handles the close button by hiding the activity's popup_ads_view, which is looked up at click
 * time; if that view is missing, the click has no effect.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

import ph.com.telvanix.sm.smac.R

/**
 * on close for in app notif
 */
class InAppNotifCloseListener(private val runnable: InAppNotifRunnable) : View.OnClickListener {
    override fun onClick(p0: View?) {
        val popupView = runnable.activity.findViewById<View>(R.id.popup_ads_view)
        popupView?.visibility = View.GONE
    }
}
