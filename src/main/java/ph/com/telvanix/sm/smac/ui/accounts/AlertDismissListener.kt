/*
 * Dismisses the dialog held in a shared reference cell on click, and does nothing while that cell
 * is still null.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

internal class AlertDismissListener(
    private val alert: Ref.ObjectRef<AlertDialog?>
) : View.OnClickListener {
    override fun onClick(view: View?) {
        this.alert.element?.dismiss()
    }
}
