/*
 * Shows one deal's redemption screen. onCreate takes the DealItem left in GlobalData under
 * EXTRA_DEAL_ITEM, uses its brand name as the title and adds RedeemDealFragment for it. The
 * fragment's callbacks through OnFragmentInteractionListener drive the progress overlay and the
 * no-internet view.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.OnFragmentInteractionListener
import ph.com.telvanix.sm.smac.ui.perks.RedeemDealFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.smac.core.ui.BaseActivity

/**
 * Used as a GlobalData key, not as an Intent extra. Whoever starts this activity must store the
 * DealItem under it first, or the cast in onCreate fails.
 */
const val EXTRA_DEAL_ITEM = "smac.extra.DealItem"

class RedeemDealActivity : BaseActivity(), OnFragmentInteractionListener {

    override fun onFragmentInteraction(source: Fragment, data: Any) {
    }

    /**
     * Shows the shared progress overlay while the fragment loads; the next method hides it with
     * GONE.
     */
    override fun onFragmentLoading(event: FragmentInteractionEvent) {
        var progressBar: View? = findViewById(R.id.overlay_progress)
        progressBar?.visibility = View.VISIBLE
    }

    override fun onFragmentFinishLoading(event: FragmentInteractionEvent) {
        var progressBar: View? = findViewById(R.id.overlay_progress)
        progressBar?.visibility = View.GONE
    }

    /**
     * Runs on the UI thread so fragments can report from background work. The retry button only
     * hides the view again and reloads nothing.
     */
    override fun onInternetConnectionProblem() {
        runOnUiThread {
            // These ids come from a different R class than the rest of this file.
            val internetRequirementDialog = findViewById<View>(com.mci.mysmac.sm.R.id.no_internet_view)
            if(internetRequirementDialog != null) {
                internetRequirementDialog.visibility = View.VISIBLE
            }
            internetRequirementDialog?.findViewById<View>(com.mci.mysmac.sm.R.id.try_again_button)?.setOnClickListener {
                if(internetRequirementDialog != null) {
                    internetRequirementDialog.visibility = View.GONE
                }
            }
        }
    }

    override fun onSystemError(errorTitle: String, errorMessage: String) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_deal)
        setToolbar(R.id.toolbar)
        val dealItem: DealItem = GlobalData.getData(EXTRA_DEAL_ITEM) as DealItem
        title = dealItem.brandName
        // Only a fresh start adds the fragment. After recreation the FragmentManager restores it,
        // and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, RedeemDealFragment.newInstance(dealItem))
                .commit()
        }
    }

}
