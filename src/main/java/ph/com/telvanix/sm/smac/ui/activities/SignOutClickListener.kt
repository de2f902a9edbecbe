/*
 * Handles a click by clearing the session and exiting through the owning MainActivity.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

class SignOutClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(p0: View?) {
        this.activity.clearSessionAndExit()
    }
}
