/*
 * Shows Province entries as checked text rows for a spinner, using the same row for the closed
 * view and the drop-down, with the first row unselectable.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Province

class CityAdapter(private val fragment: UpdateProfileFragment, private val list: ArrayList<Province>, context: Context, resource: Int, objects: List<Province>) : ArrayAdapter<Province>(context, resource, objects) {
    /**
     * The row count comes from the objects given to ArrayAdapter, while the label is read from
     * list at the same position, so list must have at least that many entries.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: fragment.layoutInflater.inflate(R.layout.list_item_checkedtextview, parent, false)
        (view as TextView).text = list[position].name
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun isEnabled(position: Int): Boolean {
        return position > 0
    }
}
