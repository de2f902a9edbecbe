/*
 * Shows the card stored in GlobalData as a dialog with a QR code, the holder's name, a
 * member-since line and the card number. onCreateView inflates the layout, and onActivityCreated
 * then fills it once the view exists. The card is read under the shared key "loaded_card_key". The
 * QR bitmap is built on a worker thread and posted back to the UI thread, while the text fields
 * are set directly. If no card is stored, the layout stays unfilled.
 */
package ph.com.telvanix.sm.smac.ui.virtualcard

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kotlin.concurrent.thread
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ZxingUtil
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.data.Card

class VirtualCardDialogFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_virtual_card,
            container, false
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Resolved here so the worker thread only receives a plain colour int.
        val primaryColor = resources.getColor(R.color.colorPrimary)

        if (GlobalData.hasData("loaded_card_key")) {

            val card = GlobalData.getData("loaded_card_key") as Card
            // generate the QR code off the main thread, then show it on the UI thread
            thread {
                val bmp = ZxingUtil.toQrBitmap(
                    card.toQrEncode(),
                    700,700,
                    primaryColor,Color.WHITE)

                // If the dialog closes before the bitmap is ready, activity or view is null and
                // the safe calls drop the result.
                activity?.runOnUiThread{
                    view?.findViewById<ImageView>(R.id.qr_code_imageview)?.setImageBitmap(bmp)
                }
            }

            view!!.findViewById<TextView>(R.id.user_name).apply {
                text = card.name
            }
            view!!.findViewById<TextView>(R.id.member_since).apply {
                text = "Member Since ${card.since}"
            }

            view!!.findViewById<TextView>(R.id.card_number).apply {
                // The formatter is attached before the text is set, so the first value is
                // formatted too.
                addTextChangedListener(CardNumberFormatter())
                text = card.number
            }
        }
    }
}
