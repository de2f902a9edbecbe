/*
 * The closing registration screen: it shows the reference number held by RegisterViewModel and
 * reports to the interaction listener when the user taps the get-started button.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

/**
 * A simple [Fragment] subclass.
 */
class ReferenceNumberGenerationFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reference_number_generation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //set get started button
        view!!.findViewById<TextView>(R.id.get_started_button)?.setOnClickListener {
            // An empty string is sent as the interaction value; the listener tells this screen
            // apart by the fragment passed as the first argument.
            onFragmentInteractionListener?.onFragmentInteraction(
                this,
                ""
            )
        }

        //set reference number
        view!!.findViewById<TextView>(R.id.reference_number_text)?.text =
                RegisterViewModel.referenceNumber?.referenceNumberString
    }
}
