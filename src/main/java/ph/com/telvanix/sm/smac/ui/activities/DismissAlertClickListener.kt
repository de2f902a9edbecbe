/*
 * Dismisses whichever dialog the shared reference holds at click time, and does nothing while it
 * is null.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.app.AlertDialog
import android.view.View

import kotlin.jvm.internal.Ref

class DismissAlertClickListener(private val alert: Ref.ObjectRef<AlertDialog?>) : View.OnClickListener {
    override fun onClick(v: View?) {
        alert.element?.dismiss()
    }
}
