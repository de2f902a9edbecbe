/*
 * Handles the retry button. It hides the error view, then asks the fragment now in R.id.container
 * to retry only when that fragment is a BaseFragment; other fragments and an empty container get
 * no retry.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

/**
 * hide the error view and let the current fragment retry
 */
class NoInternetRetryListener(private val runnable: OnSystemErrorRunnable,
                              private val noInternetView: View?) : View.OnClickListener {
    override fun onClick(p0: View?) {
        noInternetView?.visibility = View.GONE
        val fragment = runnable.activity.supportFragmentManager
                .findFragmentById(R.id.container)

        if (fragment is BaseFragment) {
            fragment.retry()
        }
    }
}
