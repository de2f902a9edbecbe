/*
 * Shows the thank-you layout and, once the activity is created, reports a tap on its get-started
 * button to the interaction listener with an empty string.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

class ThankYouFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_thank_you, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // view!! relies on onCreateView having returned the inflated layout; the safe call skips
        // wiring if the button id is absent.
        view!!.findViewById<TextView>(R.id.get_started_button)?.let {
            it.setOnClickListener {
                onFragmentInteractionListener?.onFragmentInteraction(this, "")
            }
        }
    }
}
