/*
 * Stores a sort_by request body fragment in GlobalData under "sort_by_post_body" for the checked
 * radio button; for example, sort_ending_soon stores "sort_by=nearend". Any other id, including -1
 * when the group is cleared, leaves the earlier value unchanged.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.widget.RadioGroup

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData

/**
 * store the sort order for the selected criteria
 */
object SortOrderCheckedListener : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(p0: RadioGroup?, p1: Int) {
        when(p1) {
            R.id.sort_recommended -> GlobalData.addData("sort_by_post_body", "sort_by=recommended")
            R.id.sort_recent -> GlobalData.addData("sort_by_post_body", "sort_by=recent")
            R.id.sort_ending_soon -> GlobalData.addData("sort_by_post_body", "sort_by=nearend")
            R.id.sort_popular -> GlobalData.addData("sort_by_post_body", "sort_by=popular")
        }
    }
}
