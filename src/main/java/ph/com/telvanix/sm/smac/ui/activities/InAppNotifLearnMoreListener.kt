package ph.com.telvanix.sm.smac.ui.activities

import android.view.View
import android.widget.TextView

import com.digitalanalytics.api.DigitalAnalytics

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.perks.DealPageInfoFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem

/**
 * navigate to deal page info fragment when learn more was clicked
 */
class InAppNotifLearnMoreListener(private val runnable: InAppNotifRunnable, private val popupTitle: TextView) : View.OnClickListener {
    override fun onClick(p0: View?) {
        MainApplication.instance?.firePageView("SMAC78")
        DigitalAnalytics.fireElement("Ads Notification Learn More onClick", popupTitle.text.toString(), null)
        val deepLinkParts = runnable.deepLink
        if(deepLinkParts != null) {
            val sourceString = deepLinkParts
            val subString = "perks/"
            // For example, "x/perks/42" gives deal id "42"; everything after "perks/" becomes the
            // id, including any later path or query.
            val index = sourceString.indexOf(subString)
            // A link that lacks "perks/" does nothing
            // and leaves the popup showing.
            if (index >= 0) {
                val dealId = sourceString.substring(index + subString.length)
                val dealItem = DealItem(dealId)
                runnable.activity.addToBackStack(DealPageInfoFragment.newInstance(dealItem))

                // hide dialog
                val popupView = runnable.activity.findViewById<View>(R.id.popup_ads_view)
                popupView?.visibility = View.GONE
            }
        } else {
            // deep link is null then disable learn more button
            val learnMoreBtn = runnable.activity.findViewById<TextView>(R.id.popup_ads_learn_more_button)
            // The button is only disabled on its first click, and the analytics calls above still
            // fire for that click.
            learnMoreBtn?.isEnabled = false
        }
    }
}
