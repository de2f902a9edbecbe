/*
 * Shows Province entries as checked text rows for a spinner, using the same row for the closed
 * view and the drop-down, and keeps the first row unselectable.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Province

class BarangayAdapter(private val fragment: UpdateProfileFragment, private val list: ArrayList<Province>, context: Context, resource: Int, objects: List<Province>) : ArrayAdapter<Province>(context, resource, objects) {
    /**
     * Reuses convertView when given. The label comes from list, not from the objects handed to
     * ArrayAdapter.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: fragment.layoutInflater.inflate(R.layout.list_item_checkedtextview, parent, false)
        (view as TextView).text = list[position].name
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Row 0 is drawn but cannot be picked.
     */
    override fun isEnabled(position: Int): Boolean {
        return position > 0
    }
}
