/*
 * Sets up an Anko alert with a fixed title and the message held in messageText, then shows it.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse

internal class UpdateInfoErrorAlert(private val task: UpdateProfileFragment.UpdateInfoTask, private val messageText: Ref.ObjectRef<String>, private val result: HttpClientResponse?) : (AlertBuilder<out DialogInterface>) -> Unit {
    override fun invoke(builder: AlertBuilder<out DialogInterface>) {
        builder.title = "Oh no!"
        builder.message = messageText.element
        // Continue dismisses the dialog and, only when result is not null, passes it to the
        // fragment's interaction listener.
        builder.positiveButton("Continue") {
            it.dismiss()
            result?.let {
                task.fragment.onFragmentInteractionListener?.onFragmentInteraction(task.fragment, result)
            }
        }
        builder.show()
    }
}
