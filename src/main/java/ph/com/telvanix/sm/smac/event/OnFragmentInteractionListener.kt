/*
 * Callbacks a fragment uses to report interactions, connection problems and system errors, and the
 * start and end of loading; both loading callbacks receive a FragmentInteractionEvent.
 */
package ph.com.telvanix.sm.smac.event

import androidx.fragment.app.Fragment

interface OnFragmentInteractionListener {

    fun onFragmentInteraction(source: Fragment, parameters: Any)
    fun onInternetConnectionProblem()
    fun onSystemError(errorTitle: String, errorMessage: String)
    fun onFragmentLoading(fragmentInteractionEvent: FragmentInteractionEvent)
    fun onFragmentFinishLoading(fragmentInteractionEvent: FragmentInteractionEvent)
}
