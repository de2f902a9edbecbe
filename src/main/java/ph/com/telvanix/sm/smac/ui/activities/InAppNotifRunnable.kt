/*
 * Fills the in-app notification popup with the title and body from a JSON object and loads the
 * image with Picasso only when the URL is not blank. It then attaches the close and learn-more
 * listeners, which read activity and deepLink back from this runnable, and shows the popup last.
 * It touches views, so it must run on the UI thread.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import org.json.JSONObject

import ph.com.telvanix.sm.smac.R

/**
 * runnable event to set value of in app notif UI
 */
class InAppNotifRunnable(val activity: MainActivity, private val data: Any, private val imageUrl: String, val deepLink: String?) : Runnable {
    override fun run() {
        val titleView = activity.findViewById<TextView>(R.id.popup_ads_title)
        val contentView = activity.findViewById<TextView>(R.id.popup_ads_body)
        // If data is not a JSONObject with "title" and "body" strings, this throws before the
        // popup is shown.
        titleView.text = (data as JSONObject).getString("title")
        contentView.text = (data as JSONObject).getString("body")
        if(!imageUrl.isBlank()) {
            Picasso.get().load(imageUrl).into(activity.findViewById<ImageView>(R.id.popup_ads_image))
        }
        val closeImageView = activity.findViewById<ImageView>(R.id.btn_close_ads)
        closeImageView.setOnClickListener(InAppNotifCloseListener(this))
        val learnMoreBtn = activity.findViewById<TextView>(R.id.popup_ads_learn_more_button)
        learnMoreBtn?.setOnClickListener(InAppNotifLearnMoreListener(this, titleView))
        val popupView = activity.findViewById<View>(R.id.popup_ads_view)
        popupView?.visibility = View.VISIBLE
    }
}
