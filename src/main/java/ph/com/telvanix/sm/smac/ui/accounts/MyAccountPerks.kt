/*
 * Shows the perks screen as two tabs that swap a child fragment into child_container: tab 0 shows
 * redeemed deals and tab 1 shows saved deals. The starting tab comes from tabSelected, which must
 * be set before the fragment reaches onActivityCreated. onCreateView must run first, because
 * onActivityCreated reads rootView.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.tabs.TabLayout

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.RedeemedDealsFragment
import ph.com.telvanix.sm.smac.ui.perks.SavedDealsFragment

class MyAccountPerks : BaseFragment() {
    private lateinit var rootView: View
    /**
     * Any nonzero value opens on the saved tab; for example, 2 behaves like 1.
     */
    var tabSelected = 0
    private lateinit var actionBar: TabLayout

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (activity != null) {
            activity!!.title = "My Perks"
        }
        actionBar = rootView.findViewById(R.id.tab_layout)
        // Registered before any tab is selected below, so selecting a tab makes the listener load
        // the matching child.
        actionBar.addOnTabSelectedListener(MyOnTabSelectedListener())

        if (tabSelected != 0) {
            actionBar.getTabAt(1)?.select()
        }
        else {
            childFragmentManager.beginTransaction().replace(R.id.child_container, RedeemedDealsFragment()).commit()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.activity_my_account_perks, container, false)
        return rootView
    }


    /**
     * Suppresses the lint check on the transactions begun in this listener; each one is committed
     * in the same chain.
     */
    @SuppressLint("CommitTransaction")
    private inner class MyOnTabSelectedListener : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab) {
            when (tab.position) {
                0 -> {

                childFragmentManager.beginTransaction().replace(R.id.child_container, RedeemedDealsFragment()).commit()
                }
                1 ->{
                 childFragmentManager.beginTransaction().replace(R.id.child_container, SavedDealsFragment()).commit()
                }
            }
        }

        /**
         * Reselecting a tab keeps the current child instead of replacing it.
         */
        override fun onTabReselected(tab: TabLayout.Tab) {}

        override fun onTabUnselected(tab: TabLayout.Tab) {}
    }
}
