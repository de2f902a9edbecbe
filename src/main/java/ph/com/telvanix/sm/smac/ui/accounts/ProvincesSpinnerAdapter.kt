/*
 * Spinner adapter that lists Province items by name in checked text rows and disables position 0
 * so that it cannot be selected.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.ArrayList
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Province

internal class ProvincesSpinnerAdapter(
    private val fragment: NewMemberProfileFragment,
    private val list: ArrayList<Province>,
    context: Context,
    itemViewResourceId: Int,
    items: List<Province>
) : ArrayAdapter<Province>(context, itemViewResourceId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row or inflates a new one; the cast requires the layout's root view
        // to be a TextView.
        val view = (convertView
            ?: fragment.layoutInflater.inflate(
                R.layout.list_item_checkedtextview,
                parent,
                false
            )) as TextView

        // A null item leaves the row blank instead of throwing.
        view.text = getItem(position)?.name

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    /**
     * Only index 0 is disabled.
     */
    override fun isEnabled(position: Int): Boolean = position > 0
}
