/*
 * Spinner adapter for civil status strings that takes both row text and row count from values
 * rather than from the array given to the base class, and disables row 0.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ph.com.telvanix.sm.smac.R

internal class CivilStatusSpinnerAdapter(
    private val fragment: NewMemberProfileFragment,
    private val values: Array<String>,
    context: Context,
    resource: Int,
    objects: Array<String>
) : ArrayAdapter<String>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView
            ?: fragment.layoutInflater.inflate(
                R.layout.list_item_checkedtextview,
                parent,
                false
            )) as TextView

        // Text is read by index from values, so it does not depend on what the base class stores.
        view.text = values[position]

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    /**
     * getItem still reads the objects array held by the base class, so both arrays need the same
     * length for positions and items to match.
     */
    override fun getCount(): Int = values.size

    /**
     * Row 0 is disabled and every later row is enabled.
     */
    override fun isEnabled(position: Int): Boolean = position > 0
}
