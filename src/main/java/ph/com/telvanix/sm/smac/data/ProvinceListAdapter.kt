/*
 * Adapter for a searchable province list that narrows the shown items by name. It keeps a fixed
 * copy of the starting provinces and rebuilds the live list from that copy on every filter call.
 */
package ph.com.telvanix.sm.smac.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

import ph.com.telvanix.sm.smac.R

class ProvinceListAdapter(
        context: Context,
        private val dataSource: ArrayList<Province>
) : ArrayAdapter<Province>(context, android.R.layout.simple_list_item_1, dataSource), Filterable {
    /**
     * Snapshot taken at construction; later changes to dataSource never reach it, so filtering can
     * always restore the full set.
     */
    private val dataList: List<Province>
    private var layoutInflater: LayoutInflater?

    init {
        dataList = ArrayList(dataSource)
        layoutInflater = LayoutInflater.from(context)
    }

    /**
     * Case-insensitive substring match; for example, "cav" keeps "Cavite", and an empty query
     * brings back every province.
     */
    private fun filterByName(name: String) {
        dataSource.clear()
        if (name.isEmpty()) {
            dataSource.addAll(dataList)
        } else {
            dataList.forEach {
                if (it.name.contains(name, true)) dataSource.add(it)
            }
        }

        notifyDataSetChanged()
    }

    override fun filter(chars: String) {
        filterByName(chars)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The inflated layout's root must be a CheckedTextView, or the cast throws.
        val v = (convertView ?: layoutInflater!!.inflate(R.layout.search_item_layout, parent, false)) as CheckedTextView
        v.text = getItem(position).name
        return v
    }

    /**
     * The dropdown rows reuse getView, so they look the same as the main rows.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getView(position, convertView, parent)
    }
}
