package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.GlobalData

/**
 * when a category was clicked, store it as the selected category filter
 */
class SelectCategoryClickListener(private val cat: Category) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Overwrites any earlier selection, so only one category filter is stored.
        GlobalData.addData("selectedCategoryFilter", cat)
    }
}
