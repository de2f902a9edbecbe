/*
 * Stateless singleton callback that only dismisses the dialog it receives.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.DialogInterface

internal object TryAnotherEmailListener : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()
    }
}
