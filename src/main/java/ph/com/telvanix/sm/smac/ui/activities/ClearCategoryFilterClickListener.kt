/*
 * Handles a click by dropping the selected category filter from GlobalData, whatever view was
 * clicked.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.view.View

import ph.com.telvanix.sm.smac.data.GlobalData

object ClearCategoryFilterClickListener : View.OnClickListener {
    override fun onClick(p0: View?) {
        GlobalData.removeData("selectedCategoryFilter")
    }
}
