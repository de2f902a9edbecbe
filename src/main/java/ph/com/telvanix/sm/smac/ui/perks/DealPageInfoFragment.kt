package ph.com.telvanix.sm.smac.ui.perks

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast
import com.digitalanalytics.api.DigitalAnalytics
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem

private const val ARG_DEAL_ITEM = "Deal Item"

private const val REQ_REDEEM = 15667

/**
 * Both startsOnDate and endsOnDate must be non-null, or this throws before the calendar opens.
 */
private fun addToCalendar(dealItem: DealItem, context: Context) {

    DigitalAnalytics.fireElement("DealInfo - Add To Calendar Button onClick", dealItem.brandName, null)

    val intent = Intent(Intent.ACTION_INSERT)
    intent.data = CalendarContract.Events.CONTENT_URI
    // NEW_TASK allows starting the activity from a non-Activity context.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(CalendarContract.Events.TITLE, dealItem.headLine)
    intent.putExtra(CalendarContract.Events.DESCRIPTION, dealItem.description)
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dealItem.startsOnDate!!.time)
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dealItem.endsOnDate!!.time)

    intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE)
    intent.putExtra(CalendarContract.Events.HAS_ALARM, 1)
    // With no app to handle calendar inserts, a toast is shown instead of crashing.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.error_intent_calendar, Toast.LENGTH_SHORT).show()
    }
}
