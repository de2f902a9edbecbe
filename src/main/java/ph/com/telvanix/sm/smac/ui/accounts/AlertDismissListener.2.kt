package ph.com.telvanix.sm.smac.ui.accounts

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref

class AlertDismissListener(private val alert: Ref.ObjectRef<AlertDialog?>) : View.OnClickListener {
    override fun onClick(view: View) {
        // Does nothing if the shared holder has no dialog yet.
        alert.element?.dismiss()
    }
}
