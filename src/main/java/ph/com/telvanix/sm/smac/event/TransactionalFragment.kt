/*
 * Lets an implementer be asked to push a given fragment onto its back stack.
 */
package ph.com.telvanix.sm.smac.event

import androidx.fragment.app.Fragment

interface TransactionalFragment {
    fun addToBackStack(fragment: Fragment)
}
