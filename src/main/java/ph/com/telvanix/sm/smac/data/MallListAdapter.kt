/*
 * Shows malls in a list and narrows it by name or by distance. The ArrayAdapter renders dataSource
 * directly, and the caller's list is passed in as dataSource, so filtering edits that same list.
 * dataList is a master copy taken at construction, and each filter clears dataSource and refills
 * it from dataList before calling notifyDataSetChanged. getView draws each mall's name into a
 * CheckedTextView.
 */
package ph.com.telvanix.sm.smac.data

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView

import ph.com.telvanix.sm.smac.R

class MallListAdapter(context: Context, private val dataSource: ArrayList<Mall>) :
        ArrayAdapter<Mall>(context, android.R.layout.simple_list_item_1, dataSource), Filterable {
    /**
     * Each filter rebuilds from this snapshot, so entries added to dataSource after construction
     * are lost on the next filter.
     */
    private val dataList = mutableListOf<Mall>()
    private var layoutInflater = LayoutInflater.from(context)

    init {
        dataList.addAll(dataSource)
    }

    private fun filterByName(mallName: String) {
        dataSource.clear()
        if (mallName.isEmpty()) {
            dataSource.addAll(dataList)
        } else {
            dataList.forEach {
                // Case-insensitive substring match, so a query of "mega" keeps a mall named "SM
                // Megamall".
                if (it.name.contains(mallName, true)) {
                    dataSource.add(it)
                }
            }
        }

        notifyDataSetChanged()
    }

    fun filterByLocation(currentLocation: Location?) {
        if(currentLocation != null) {
            dataSource.clear()
            for(mall in dataList) {
                val distance = FloatArray(1)
                Location.distanceBetween(currentLocation.latitude,
                        currentLocation.longitude,
                        mall.lat.toDouble(),
                        mall.lon.toDouble(),
                        distance)

                val distanceInKm = distance[0] / 1000
                // For example, 12400 m gives 12.4 km and is kept, while 15001 m gives 15.001 km
                // and is dropped.
                if(distanceInKm <= 15) {
                    dataSource.add(mall)
                }
            }

            notifyDataSetChanged()
        } else {
            // With no location, the full list is shown again.
            dataSource.clear()
            dataSource.addAll(dataList)
            notifyDataSetChanged()
        }
    }

    override fun filter(chars: String) {
        filterByName(chars)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast below needs the root of search_item_layout to be a CheckedTextView, or it
        // throws ClassCastException.
        val view = convertView?: layoutInflater.inflate(R.layout.search_item_layout, parent, false)
        val checkedTextView = view as CheckedTextView
        val item = getItem(position)
        checkedTextView.text = item?.name
        return checkedTextView
    }
}
