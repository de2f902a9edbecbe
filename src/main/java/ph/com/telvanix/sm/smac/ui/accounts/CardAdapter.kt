/*
 * Turns a list of loyalty cards into rows showing the type image, holder name, number and status,
 * and disables every card whose status is not 1. The row matching the card stored under
 * loaded_card_key in GlobalData is marked activated, so the list highlights the current card.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import java.util.ArrayList
import java.util.Objects

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData

class CardAdapter(context: Context) : ArrayAdapter<Card>(context, 0, ArrayList()) {

    /**
     * Turns a null slot into a NullPointerException, so callers always get a non-null Card.
     */
    override fun getItem(position: Int): Card {
        return Objects.requireNonNull<Card>(super.getItem(position))
    }

    /**
     * Parses the card number string as the row id, which ties ids to cards as hasStableIds
     * promises; a number with non-digit characters throws.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position).number.toLong()
    }

    override fun isEnabled(position: Int): Boolean {
        return getItem(position).status == 1
    }


    /**
     * Tells the list to ask isEnabled for each row, because some cards can be unselectable.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        // A new row is inflated on every call; convertView is not reused.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.accounts_item_card_block, parent, false)

        val item = getItem(position)

        (view.findViewById(R.id.type_image) as ImageView).setImageResource(if (item.isPrestige) R.drawable.accounts_card_prestige else R.drawable.accounts_card_smac)
        (view.findViewById(R.id.name) as TextView).text = item.name
        (view.findViewById(R.id.number) as TextView).text = item.number
        (view.findViewById(R.id.type_text) as TextView).setText(if (item.isPrestige) R.string.accounts_type_prestige else R.string.accounts_type_smac)

        val textViewStatus =  view.findViewById(R.id.status) as TextView

        // Status 1 hides the label, 2 shows expired, and any other value, for example 0 or 3,
        // shows blocked.
        if (item.status == 1) {
            textViewStatus.visibility = View.GONE
        }
        else if (item.status == 2){
            textViewStatus.setText(R.string.card_status_expired)
            textViewStatus.visibility = View.VISIBLE
        }
        else {
            textViewStatus.setText(R.string.card_status_blocked)
            textViewStatus.visibility = View.VISIBLE
        }

        view.isEnabled = isEnabled(position)

        // Compares the item with the stored card using equals, so only the currently loaded card's
        // row is activated.
        view.isActivated = item == GlobalData.getData("loaded_card_key")

        return view
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
