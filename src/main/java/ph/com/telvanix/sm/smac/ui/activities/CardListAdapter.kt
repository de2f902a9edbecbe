/*
 * Adapts a list of cards for a dropdown. getView shows the closed selection as a plain white
 * TextView of the formatted number. getDropDownView inflates a full row with type image, name,
 * number, status text, type label and a check mark. Rows are enabled only for status 1, and the
 * check mark is shown on the card equal to the one stored in GlobalData under "loaded_card_key".
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.CardNumberFormatter

/**
 * accounts card list adapter
 */
class CardListAdapter(private val activity: MainActivity, private val list: CardList, context: Context, resource: Int, objects: List<Card>)
    : ArrayAdapter<Card>(context, resource, objects) {

    /**
     * Every other method relies on this non-null result, so a null element in the backing list
     * throws here.
     */
    override fun getItem(position: Int): Card {
        return super.getItem(position)!!
    }

    override fun isEnabled(position: Int): Boolean {
        // Only status 1 is selectable; 2 and any other value disable the row, matching the status
        // text shown in getDropDownView.
        return getItem(position).status == 1
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun getItemId(position: Int): Long {
        // The number must be all digits and fit a Long, or toLong throws NumberFormatException;
        // ids stay stable only while numbers are unique.
        return getItem(position).number.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val textView = TextView(activity)
        // The formatter is attached before the text is set so the number passes through it.
        textView.addTextChangedListener(CardNumberFormatter())
        textView.text = item.number
        textView.setTextColor(Color.WHITE)
        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layoutInflater = activity.layoutInflater
        val view: View = layoutInflater.inflate(R.layout.accounts_card_item, parent, false)
        val item = this.getItem(position)

        // image
        val typeImage = if(item.isPrestige) R.drawable.accounts_card_prestige else R.drawable.accounts_card_smac
        view.findViewById<ImageView>(R.id.type_image).setImageResource(typeImage)

        view.findViewById<TextView>(R.id.name).apply {
            text = item.name
            ellipsize = TextUtils.TruncateAt.END
        }

        view.findViewById<TextView>(R.id.number).apply {
            addTextChangedListener(CardNumberFormatter())
            text = item.number
        }

        view.findViewById<TextView>(R.id.status).apply {
            text = when(item.status) {
                1 -> ""
                2 -> "Card is expired"
                else -> "Card is blocked"
            }
        }

        // enabled state
        val isItemEnabled = isEnabled(position)
        view.isEnabled = isItemEnabled

        // Anything other than a non-null Card under this key makes the cast throw; the match below
        // uses Card equality.
        val loadedCard = (GlobalData.getData("loaded_card_key") as Card)
        view.findViewById<View>(R.id.check_mark_image_view).apply {
            visibility = if(item == loadedCard) View.VISIBLE else View.GONE
        }

        view.findViewById<TextView>(R.id.type_text).apply {
            setText(if (item.isPrestige) R.string.accounts_type_prestige else R.string.accounts_type_smac)
        }

        return view
    }
}
