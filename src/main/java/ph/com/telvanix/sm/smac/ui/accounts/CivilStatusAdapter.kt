/*
 * Shows a fixed array of civil status strings as checked text rows for a spinner, in both the
 * closed view and the drop-down.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ph.com.telvanix.sm.smac.R

class CivilStatusAdapter(private val fragment: UpdateProfileFragment, private val values: Array<String>, context: Context, resource: Int, objects: Array<String>) : ArrayAdapter<String>(context, resource, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = convertView
                ?: fragment.layoutInflater.inflate(R.layout.list_item_checkedtextview, parent, false)
        (view as TextView).text = values[position]
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    /**
     * The count follows values, so the count and the labels come from the same array.
     */
    override fun getCount(): Int {
        return values.size
    }

    /**
     * Position 0 is shown but cannot be selected.
     */
    override fun isEnabled(position: Int): Boolean {
        return position > 0
    }
}
