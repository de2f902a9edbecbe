/*
 * Configures an Anko alert for an email that is already registered and shows it. The positive
 * button only dismisses the alert, while the negative button dismisses it and opens sign-in
 * through LogInButtonListener.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.DialogInterface
import org.jetbrains.anko.AlertBuilder

internal class SignInConflictDialog(
    private val fragment: NewMemberProfileFragment
) : Function1<AlertBuilder<out DialogInterface>, Unit> {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.message = "It looks like your email address is already registered. Please enter another email address.\n"
        builder.positiveButton("Try Another Email", TryAnotherEmailListener)
        builder.negativeButton("Log In", LogInButtonListener(fragment))
        builder.show()
    }
}
