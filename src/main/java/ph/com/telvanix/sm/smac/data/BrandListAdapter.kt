/*
 * Shows brands in a list and narrows them by name. The constructor copies the caller's list into
 * dataList as the full set. Filtering clears and refills the passed-in dataSource, which the
 * ArrayAdapter displays, so the caller's list changes in place. getView shows each brand's name in
 * a CheckedTextView row.
 */
package ph.com.telvanix.sm.smac.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

import ph.com.telvanix.sm.smac.R

class BrandListAdapter(context: Context, private val dataSource: ArrayList<Brand>) : ArrayAdapter<Brand>(context,
        android.R.layout.simple_list_item_1, dataSource), Filterable {

    /**
     * Unfiltered snapshot taken at construction; brands added to dataSource later are lost on the
     * next filter.
     */
    private val dataList = mutableListOf<Brand>()
    private var layoutInflater : LayoutInflater

    init {
        dataList.addAll(dataSource)
        layoutInflater = LayoutInflater.from(context)
    }

/**
 * Keeps brands whose name contains the query ignoring case, e.g. "ma" keeps "SM Mart"; an empty
 * query restores every brand.
 */
private fun filterByName(brandName: String) {
        dataSource.clear()

        if (brandName.isEmpty()) {
            dataSource.addAll(dataList)
        }
        else {
            for (brand in dataList) {
                if (brand.name.contains(brandName, true)) {
                    dataSource.add(brand)
                }
            }
        }

        notifyDataSetChanged()
    }

    override fun filter(chars: String) {
        filterByName(chars)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        //get our inflated view
        var view = convertView

        // Inflates a row only when none is recycled, reusing convertView otherwise.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.search_item_layout, parent, false)
        }

        //link UI elements with local variables
        val textView = view as CheckedTextView
        val brand = getItem(position)

        //display on UI elements
        textView.text = brand?.name

        return view
    }
}
