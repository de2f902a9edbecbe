/*
 * Renders the user's cards in a spinner. The closed view shows a card's name, formatted number and
 * gender avatar, and the drop-down lists every card with its type, status and a check mark. Both
 * views read the card stored in GlobalData under "loaded_card_key" to decide what to show and
 * which row to mark. Only cards with status 1 can be chosen.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.TextView
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.event.CardNumberFormatter

class CardListAdapter(private val fragment: UpdateProfileFragment, private val list: CardList, context: Context, resource: Int, objects: List<Card>) : ArrayAdapter<Card?>(context, resource, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val cardLayout: View = convertView
                ?: fragment.layoutInflater.inflate(R.layout.account_card_item_info, parent, false)

        // If GlobalData holds a Card under the loaded key, that card replaces the one at this
        // position, so the closed view shows it whatever position is asked for.
        var card: Card? = getItem(position)
        val loadedCard = GlobalData.getData("loaded_card_key")
        if (loadedCard is Card) {
            card = loadedCard
        }
        val nameOnCard: TextView = cardLayout.findViewById(R.id.name_on_card)
        val cardNumberField: CheckedTextView = cardLayout.findViewById(com.mci.mysmac.sm.R.id.card_number)
        val profilePic: ImageView = cardLayout.findViewById(R.id.profile_pic)
        profilePic.visibility = View.VISIBLE
        // The formatter is added only to freshly inflated views, because a recycled view already
        // carries one and adding it again would stack listeners.
        if (convertView == null) cardNumberField.addTextChangedListener(CardNumberFormatter())
        cardNumberField.text = card?.number
        cardNumberField.setTextColor(Color.WHITE)
        nameOnCard.text = card?.name
        nameOnCard.setTextColor(Color.WHITE)

        // When caching is on and an entry exists for this number, the cached code overrides the
        // card's gender before the avatar is picked.
        if (GlobalData.useGenderCaching && Prefs.prefs.contains(card!!.number + "-gender")) {
            val code = GlobalData.getData(card.number + "-gender") as String
            // A cached code of "2" means female
            if (code != "2") {
                card.gender = "m"
            } else {
                card.gender = "f"
            }
        }

        // Any gender other than "m", in either case, gets the female avatar.
        if (card!!.gender!!.toLowerCase() != "m") {
            profilePic.setImageResource(R.drawable.profile_avatar_female)
        } else {
            profilePic.setImageResource(R.drawable.profile_avatar_male)
        }

        // Stores this avatar under the card number so the fragment can reach it, and a later call
        // for the same number replaces the entry.
        fragment.genderCardAvatarMapping[card.number] = profilePic

        return cardLayout
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        // A new row is inflated on every call because convertView is not reused, which is why the
        // lint warning is suppressed.
        @SuppressLint("ViewHolder") val v = inflater.inflate(R.layout.accounts_card_item, parent, false)
        val card = getItem(position)

        val typeImage = if (card!!.isPrestige) R.drawable.accounts_card_prestige else R.drawable.accounts_card_smac
        v.findViewById<ImageView>(R.id.type_image).setImageResource(typeImage)

        val nameView: TextView = v.findViewById(R.id.name)
        nameView.text = card.name
        val numberView: TextView = v.findViewById(R.id.number)
        numberView.text = card.number
        val typeText = if (card.isPrestige) R.string.accounts_type_prestige else R.string.accounts_type_smac
        v.findViewById<TextView>(R.id.type_text).setText(typeText)

        val statusView: TextView = v.findViewById(R.id.status)
        // Status 1 hides the label, status 2 shows expired, and any other value shows blocked.
        if (card.status == 1) {
            statusView.visibility = View.GONE
        } else {
            if (card.status == 2) {
                statusView.setText(R.string.card_status_expired)
            } else {
                statusView.setText(R.string.card_status_blocked)
            }
            statusView.visibility = View.VISIBLE
        }

        v.isEnabled = isEnabled(position)
        val loadedCard = GlobalData.getData("loaded_card_key")
        // The row equal to the loaded card is activated and shows the check mark.
        v.isActivated = card == loadedCard

        val checkMark = v.findViewById<View>(R.id.check_mark_image_view)
        checkMark.visibility = if (card != loadedCard) View.GONE else View.VISIBLE

        return v
    }

    // This controls if the card is selectable which decides if it should be active
    override fun isEnabled(position: Int): Boolean {
        // A missing item gives a null status, which is not 1, so that row is disabled.
        val status = getItem(position)?.status
        return status == 1
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun hasStableIds(): Boolean {
        return true
    }
}
