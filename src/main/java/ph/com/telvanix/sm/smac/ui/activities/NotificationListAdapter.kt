/*
 * Renders each Notification as a newly inflated row with title, message, a relative time, an
 * optional circular image and a read flag. A notification counts as read when GlobalData has a key
 * equal to its dateTime written as a string.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import org.ocpsoft.prettytime.PrettyTime

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Notification
import ph.com.telvanix.sm.smac.ui.widgets.RoundedImageView

import java.util.Date

class NotificationListAdapter(private val activity: MainActivity, private val list: ArrayList<*>, context: Context, resource: Int, objects: List<Notification>)
    : ArrayAdapter<Notification>(context, resource, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)!!
        // convertView is ignored, so every call inflates a new row and no views are recycled.
        val view = activity.layoutInflater.inflate(R.layout.notification_listitem_view, null)

        val titleTextView = view.findViewById<TextView>(R.id.notification_title)
        val messageTextView = view.findViewById<TextView>(R.id.notification_message)
        val timeTextView = view.findViewById<TextView>(R.id.notification_time)
        val bitmapImageView: RoundedImageView = view.findViewById(R.id.notification_bitmap)
        val readFlag = view.findViewById<View>(R.id.read_flag)

        titleTextView.text = item.title
        messageTextView.text = item.message

        val p = PrettyTime()
        // dateTime is taken as epoch milliseconds, and a null value throws. For example, a time
        // two hours before now is shown in words such as "2 hours ago".
        timeTextView.text = p.format(Date(item.dateTime!!))

        item.bitmap?.let {
            bitmapImageView.loadImageWithCircleTransform(it)
        }

        // hide the read flag if the notification was previously read
        if (GlobalData.hasData(item.dateTime!!.toString())) {
            // The flag is only ever hidden here, never shown, so unread rows keep the visibility
            // set in the layout.
            readFlag.visibility = View.INVISIBLE
        }

        return view
    }
}
