/*
 * Decides whether a deal card shows a stock or redemptions-left label, and what it says, from the
 * deal's redemption fields; AllPerksFragment calls it for each card it binds.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.view.View
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem

object DealViewUtils {

    fun setLeftLabelText(leftLabel: TextView, dealItem: DealItem) {

        val resource = leftLabel.resources

        // Hidden for calendar-type deals, deals not yet started and deals already redeemed, so
        // every later branch can assume redeemStatus is 0.
        if (dealItem.redeemType == "default"
            || (dealItem.startsOnDate != null && dealItem.startsOnDate!!.time > System.currentTimeMillis())
            || dealItem.redeemStatus != 0
        ) {
            leftLabel.visibility = View.GONE
            return
        }

        // Limited deals count shared stock: remaining 3 gives the plural perks_left string for 3,
        // and remaining 0 gives the zero string.
        if (dealItem.limited) {

            leftLabel.text =
                if (dealItem.remaining == 0) {
                    resource.getString(R.string.perks_left_zero)
                } else {
                    if (dealItem.redeemStatus == 0) {
                        resource.getQuantityString(R.plurals.perks_left, dealItem.remaining, dealItem.remaining)
                    } else {
                        resource.getString(R.string.perks_left_zero)
                    }
                }
            leftLabel.visibility = View.VISIBLE

        } else {

            // Unlimited deals show a label only when capped per member, counting that member's
            // redemptionsLeft with the same strings.
            if (!dealItem.cappingType.contains("per-member", true)) {
                leftLabel.visibility = View.GONE
                return
            }

            leftLabel.text =
                if (dealItem.redemptionsLeft == 0) {
                    resource.getString(R.string.perks_left_zero)
                } else {
                    if (dealItem.redeemStatus == 0) {
                        resource.getQuantityString(R.plurals.perks_left, dealItem.redemptionsLeft, dealItem.redemptionsLeft)
                    } else {
                        resource.getString(R.string.perks_left_zero)
                    }
                }
            leftLabel.visibility = View.VISIBLE
        }
    }
}
