/*
 * Builds membership cards from a JSON reply and exposes them for display and QR codes. makeCards
 * reads Email and VirtualCard from the root and copies them onto each card built from
 * MemberDetails. makeCardData fills the mutable fields, normalizing status, names, amounts and
 * gender. Two cards are equal when their pipe-joined QR strings match, and hashCode follows the
 * same string.
 */
package ph.com.telvanix.sm.smac.data

import java.text.DecimalFormat

import org.json.JSONArray
import org.json.JSONObject

import ph.com.telvanix.sm.smac.Converter

data class Card(
    val email : String
) {
    companion object {
        fun makeCards(jsonString : String) : CardList {
            val list = CardList()
            val root = JSONObject(jsonString)

            // get email and virtual card from outside MemberDetails
            val email = root.getString("Email")
            val virtualCard = root.getString("VirtualCard")

            val data = root.get("MemberDetails")

            // MemberDetails is an array when there are several cards and a lone object when there
            // is one; any other type fails the cast.
            when (data) {
                is JSONArray -> {
                    (0 until data.length()).forEach {
                        val json = data.getJSONObject(it)
                        val card = makeCardData(email, virtualCard, json)
                        list.add(card)
                    }
                }

                else -> {
                    val card = makeCardData(email, virtualCard, data as JSONObject)
                    list.add(card)
                }
            }

            return list
        }

        private fun makeCardData(email: String, virtualCard: String, details: JSONObject) : Card {
            val card = Card(email)
            card.virtualCard = virtualCard
            card.status = details.getInt("CardStatus")

            // Status codes of 4 or more fold to 1, e.g. 5 becomes 1; lower codes are kept as sent.
            if (card.status >= 4) {
                card.status = 1
            }

            card.type = details.getString("CardType")
            card.number = details.getString("CardNumber")

            card.name = details.getString("NameOnCard")
            card.name = Converter.convertToTitleCaseSplitting(card.name)

            card.firstName = details.getString("FirstName")
            card.firstName = Converter.convertToTitleCaseSplitting(card.firstName)

            card.expiry = details.getString("CardExpiry")

            card.since = details.getString("MemberSince")

            // Amounts arrive as grouped strings, e.g. "12,345" parses to 12345.0; a string that
            // does not parse throws a ParseException.
            val decimal = DecimalFormat("#,##0")
            val amount1 = details.getString("Spending")
            val amount2 = details.getString("Balance")
            val amount3 = details.getString("Earned")
            card.spending = decimal.parse(amount1).toDouble()
            card.balance = decimal.parse(amount2).toDouble()
            card.earning = decimal.parse(amount3).toDouble()

            card.gender = details.getString("Gender")

            // Gender code "1" maps to M; every other value, including empty, maps to F.
            if (card.gender == "1") {
                card.gender = "M"
            }
            else {
                card.gender = "F"
            }

            card.seqNo = details.getString("SeqNo")
            card.dob = details.getString("DOB")

            return card
        }
    }

    var type = ""
    var number = ""
    var name = ""
    var firstName = ""
    var expiry = ""
    var since = ""
    var status = 0
    var isChecked = false
    var balance = 0.0
    var earning = 0.0
    var spending = 0.0
    var gender = ""
    var seqNo = ""
    var dob = ""
    var virtualCard = ""

    /**
     * Spending target is 150000 for type "1" and 300000 for any other type.
     */
    val goal : Float get() {
        if (type == "1") {
            return 150000f
        }

        return 300000f
    }

    /**
     * Joins seven fields with a trailing bar, e.g. "N|A|E|S|D|M|2|"; equals and hashCode also use
     * this string.
     */
    fun toQrEncode() : String {
        return number + "|" + name + "|" + expiry + "|" + seqNo + "|" + dob + "|" + gender + "|" + type + "|"
    }

    val membershipStatus: String get() {
        if (isPrestige) {
            return "SMAC Prestige"
        }

        return "SMAC"
    }

    val isPrestige : Boolean get() {
        return type == "2"
    }

    /**
     * Only the QR fields are compared, so email, status, amounts and isChecked never affect
     * equality.
     */
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is Card) {
            toQrEncode() == other.toQrEncode()
        }
        else {
            false
        }
    }

    override fun hashCode(): Int {
        return toQrEncode().hashCode()
    }
}
