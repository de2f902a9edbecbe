/*
 * Builds the accounts screen from two child fragments, one for picking a card and one for its
 * points. Both are wired to a single AccountSmacPointsViewModel, so they share the same loaded
 * data.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

class AccountsFragment : BaseFragment() {

    private lateinit var viewModel: AccountsViewModel
    private lateinit var smacPointsViewModel: AccountSmacPointsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(AccountsViewModel::class.java)

        // Scoped to this fragment, so both children get the same instance and it survives
        // configuration changes.
        smacPointsViewModel = ViewModelProviders.of(this).get(AccountSmacPointsViewModel::class.java)

        val fragment1 = AccountCardSelectionFragment.newInstance()
        val fragment2 = AccountSmacPointsFragment.newInstance()

        // Set before the transactions below attach the children, so each child already holds the
        // model when it starts.
        fragment1.smacPointsViewModel = smacPointsViewModel
        fragment2.viewModel = smacPointsViewModel

        replaceFragment(R.id.accounts_card_select_fragment_container, fragment1)

        replaceFragment(R.id.accounts_card_points_fragment_container, fragment2)

    }

    /**
     * replace drops whatever child held the container, so repeated calls do not stack fragments;
     * commit runs asynchronously.
     */
    private fun replaceFragment(container: Int, fragment: Fragment) {
        childFragmentManager.beginTransaction().replace(container, fragment).commit()
    }

    companion object {

        fun newInstance(): AccountsFragment {
            return AccountsFragment()
        }
    }
}
