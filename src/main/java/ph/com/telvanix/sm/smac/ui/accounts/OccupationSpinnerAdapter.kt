/*
 * Spinner adapter for occupation strings that draws rows from values, sizes the list by values,
 * and disables row 0. It accepts any BaseFragment because it uses the fragment only to inflate
 * rows.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.base.BaseFragment

internal class OccupationSpinnerAdapter(
    private val fragment: BaseFragment,
    private val values: Array<String>,
    context: Context,
    resource: Int,
    objects: Array<String>
) : ArrayAdapter<String>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses the recycled row or inflates a new one; the cast requires the layout's root view
        // to be a TextView.
        val view = (convertView
            ?: fragment.layoutInflater.inflate(
                R.layout.list_item_checkedtextview,
                parent,
                false
            )) as TextView

        // Row text comes from values, not from the base class's objects.
        view.text = values[position]

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }

    /**
     * getItem still reads objects, so keeping both arrays the same length keeps positions and
     * items aligned.
     */
    override fun getCount(): Int = values.size

    /**
     * The first row cannot be selected.
     */
    override fun isEnabled(position: Int): Boolean = position > 0
}
