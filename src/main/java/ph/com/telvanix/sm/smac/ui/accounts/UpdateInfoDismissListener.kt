/*
 * Dismisses the dialog held in alert, read at click time so it can be filled in after
 * construction. It then passes result to the fragment's interaction listener if one is set.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.AlertDialog
import android.view.View
import kotlin.jvm.internal.Ref
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse

internal class UpdateInfoDismissListener(private val task: UpdateProfileFragment.UpdateInfoTask, private val alert: Ref.ObjectRef<AlertDialog?>, private val result: HttpClientResponse) : View.OnClickListener {

    override fun onClick(view: View) {
        alert.element?.dismiss()

        task.fragment.onFragmentInteractionListener?.onFragmentInteraction(task.fragment, result)
    }
}
