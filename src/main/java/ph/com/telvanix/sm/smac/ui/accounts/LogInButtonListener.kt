/*
 * Dialog button callback that always dismisses the dialog and then, only when the host activity
 * implements TransactionalFragment, pushes a new SignInFragment onto its back stack.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.DialogInterface
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment

internal class LogInButtonListener(
    private val fragment: NewMemberProfileFragment
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        dialog.dismiss()

        val activity = fragment.activity
        if (activity is TransactionalFragment) {
            activity.addToBackStack(SignInFragment.newInstance())
        }
    }
}
