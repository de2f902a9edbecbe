package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

/**
 * click listener that does nothing
 */
object NoOpClickListener : View.OnClickListener {
    /**
     * Stateless singleton, so one instance can be shared by any number of views.
     */
    override fun onClick(p0: View?) {
    }
}
