package ph.com.telvanix.sm.smac.ui.activities

import android.view.View
import android.widget.TextView

import com.mci.mysmac.sm.R

/**
 * show error UI
 */
class OnSystemErrorRunnable(val activity: MainActivity,
                            private val errorTitle: String,
                            private val errorMessage: String) : Runnable {
    override fun run() {
        val noInternetView = activity.findViewById<View>(R.id.no_internet_view)
        noInternetView?.visibility = View.VISIBLE
        // This id uses the ph.com.telvanix R class while the others use the imported com.mci R; all
        // must resolve in the layout.
        noInternetView?.findViewById<TextView>(ph.com.telvanix.sm.smac.R.id.error_title)?.text = errorTitle
        noInternetView?.findViewById<TextView>(R.id.error_message)?.text = errorMessage
        val retryButton = noInternetView?.findViewById<View>(R.id.try_again_button)
        // Each run attaches a new retry listener bound to this runnable.
        retryButton?.setOnClickListener(NoInternetRetryListener(this, noInternetView))
    }
}
