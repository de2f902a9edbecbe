/*
 * Shows a dialog of hotline numbers that the user can pass to the phone's dialer. The caller must
 * set whiteCallFragmentPopup and the four labels on the instance before the dialog is shown,
 * because onCreateView reads them only once, to pick the light or dark layout and to fill the
 * labels. Every dial button goes through one shared click listener to dial, which opens the dialer
 * or shows an alert if it cannot. A text control shows or hides the list of numbers, and the phone
 * icons are tinted white.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import org.jetbrains.anko.alert
import ph.com.telvanix.sm.smac.R

class CallHotlineFragment : DialogFragment(){

    /**
     * When true, the light layout is used and the label views are filled; otherwise the dark
     * layout is used. These are plain fields, not fragment arguments, so they go back to their
     * defaults if the system recreates the fragment.
     */
    var whiteCallFragmentPopup: Boolean = false
    var firstLabel: String? = ""
    var secondLabel: String? = ""
    var thirdLabel: String? = ""
    var fourthLabel: String? = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var view: View = if (whiteCallFragmentPopup) {
            inflater.inflate(R.layout.fragment_call_hotline, container, false)
        } else {
            inflater.inflate(R.layout.fragment_call_hotline_dark, container, false)
        }

        view.findViewById<View>(R.id.close_hotline_button)?.setOnClickListener { dismiss() }

        // One listener serves all seven buttons and branches on the clicked view's id; an id that
        // matches none of the branches does nothing.
        val listener = View.OnClickListener { v ->
            when (v.id) {
                R.id.dial_1 -> dial("0255501001")
                R.id.dial_2 -> dial("18005550102")
                R.id.dial_3 -> dial("09175550103")
                R.id.dial_4 -> dial("09985550104")
                R.id.dial_5 -> dial("09235550105")
                R.id.dial_6 -> dial("0275550106")
                R.id.dial_7 -> dial("180055500107")
            }
        }

        val firstLabelTv = view.findViewById<TextView>(R.id.firstLabel)
        val secondLabelTv = view.findViewById<TextView>(R.id.secondLabel)
        val thirdLabelTv = view.findViewById<TextView>(R.id.thirdLabel)
        val fourthLabelTv = view.findViewById<TextView>(R.id.fourthLabel)

        // Labels are applied only for the light layout; in the dark layout they keep the text the
        // layout defines.
        if (whiteCallFragmentPopup) {
            firstLabelTv.toggleTextView(firstLabel)
            secondLabelTv.toggleTextView(secondLabel)
            thirdLabelTv.toggleTextView(thirdLabel)
            fourthLabelTv.toggleTextView(fourthLabel)
        }


        view.findViewById<View>(R.id.dial_1).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_2).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_3).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_4).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_5).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_6).setOnClickListener(listener)
        view.findViewById<View>(R.id.dial_7).setOnClickListener(listener)

        val hotlineLL = view.findViewById<View>(R.id.hotline_ll)
        val controller = view.findViewById<TextView>(R.id.toggle_hotline_numbers)
        controller.setOnClickListener { hotlineLL.toggleVisibility(controller) }
        // The safe call skips any icon the chosen layout lacks; SRC_ATOP keeps the icon's shape
        // and alpha and paints it white.
        view.findViewById<ImageView>(R.id.ic_phone1)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone2)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone3)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone4)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone5)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone6)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        view.findViewById<ImageView>(R.id.ic_phone7)?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)

        return view
    }

    /**
     * Shows the label only when it has non-blank text. For example, "  " sets the view to GONE, so
     * it takes no space. A null label throws NullPointerException, so the label fields must never
     * be set to null.
     */
    private fun TextView.toggleTextView(message: String?) {
        if(message == null) throw NullPointerException()
        val message:CharSequence = message
        visibility = if(message.isNotBlank()) View.VISIBLE else View.GONE
        text = message
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call, so no call
     * permission is needed. If no app can handle it, startActivity throws and the alert names the
     * number; when the fragment has no activity, nothing is shown.
     */
    private fun dial(telNo: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL).apply {
                data = Uri.parse("tel:".plus(telNo))
            }
            startActivity(intent)
        } catch (e: Exception) {
            activity?.alert {
                title = "Dial"
                message = "No application to dial $telNo"
                positiveButton("OK") { it.dismiss() }
            }?.show()
        }
    }

    /**
     * Switches between VISIBLE and GONE and sets the controller's text and arrow to match. A view
     * that is INVISIBLE matches neither branch and is left unchanged.
     */
    private fun View.toggleVisibility(controller: TextView) {
        when(visibility) {
            View.VISIBLE -> {
                visibility = View.GONE
                controller.text = "Show Hotlines"
                controller.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dropdown_dark, 0, 0, 0)
            }
            View.GONE -> {
                visibility = View.VISIBLE
                controller.text = "Hide Hotlines"
                controller.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dropup_dark, 0, 0, 0)
            }
        }
    }

}
