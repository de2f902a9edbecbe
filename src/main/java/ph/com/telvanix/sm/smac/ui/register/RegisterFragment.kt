/*
 * Base for registration screens: after the activity exists it gets a fragment-scoped
 * RegisterViewModel, gives it the host activity, and sends each response it emits to
 * onResponseReceived while the view lives.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

abstract class RegisterFragment: BaseFragment() {

    protected lateinit var viewModel: RegisterViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        // The !! throws if the fragment is not attached to an activity.
        viewModel.context = activity!!
        viewModel.response.observe(viewLifecycleOwner, Observer { response ->
            onResponseReceived(response)
        })
    }
}
