/*
 * Holds one deal record, built from a JSON object by Factory.createFromJson and passed between
 * Android components as a Parcelable. createFromJson copies the JSON fields and rewrites the date
 * strings through formatDates. It then fills mallList and category and keeps the JSON, without its
 * malls, as indented text in origin. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, and equality and hashing use only id.
 */
package ph.com.telvanix.sm.smac.ui.perks.data

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.Mall

/**
 * Only id is a primary-constructor property, so the generated copy() carries id alone and resets
 * every other field to its default.
 */
data class DealItem (

    var id: String = ""
): Parcelable {

    /**
     * Set last in createFromJson to the source JSON, minus "malls", printed with an indent of 2.
     */
    var origin: String = ""
    var brandName: String = ""
    var shareThisLink: String = ""
    var logoUrl: String = ""
    var headLine: String = ""
    var subHeadLine: String = ""
    var description: String = ""
    var amount: Float = 0f
    /**
     * Starts as the raw "yyyy-MM-dd HH:mm:ss" text, and formatDates replaces it with "MMM dd,
     * yyyy" display text when parsing succeeds.
     */
    var startsOn: String = ""
    var startsOnDate: Date? = null
    /**
     * After formatDates this holds "MMM dd" with no year, unlike startsOn.
     */
    var endsOn: String = ""
    var endsOnDate: Date? = null
    var redeemedOn: String = ""
    var imageUrl: String = ""
    var cappingType: String = ""
    var limited: Boolean = true
    /**
     * Read from JSON only when limited is true, defaulting to -1 if the key is absent; otherwise
     * it stays 0.
     */
    var remaining: Int = 0
    var timeForActivation: Int = 0
    var redemptionsLeft: Int = 0
    var howToAvailHtm: String = ""
    var termsAndConditionsHtm: String = ""
    var dti: String = ""
    var isWishlisted: Int = 0
    var redeemStatus: Int = 0
    var category: Category? = null
    var mallList: ArrayList<Mall> = ArrayList()
    var barcodeImage: String = ""
    var redeemType: String = ""

    // Category and malls are not carried through the parcel
    constructor(parcel: Parcel) : this(parcel.readString()!!) {
        origin = parcel.readString()!!
        brandName = parcel.readString()!!
        shareThisLink = parcel.readString()!!
        logoUrl = parcel.readString()!!
        headLine = parcel.readString()!!
        subHeadLine = parcel.readString()!!
        description = parcel.readString()!!
        amount = parcel.readFloat()
        startsOn = parcel.readString()!!
        // Because writeToParcel substitutes the current time for a null date, startsOnDate is
        // never null after a round trip.
        startsOnDate = Date(parcel.readLong())
        endsOn = parcel.readString()!!
        endsOnDate = Date(parcel.readLong())
        redeemedOn = parcel.readString()!!
        imageUrl = parcel.readString()!!
        cappingType = parcel.readString()!!
        // Decodes the 1/0 byte written for limited.
        limited = parcel.readByte() != 0.toByte()
        remaining = parcel.readInt()
        timeForActivation = parcel.readInt()
        redemptionsLeft = parcel.readInt()
        howToAvailHtm = parcel.readString()!!
        termsAndConditionsHtm = parcel.readString()!!
        dti = parcel.readString()!!
        isWishlisted = parcel.readInt()
        redeemStatus = parcel.readInt()
        barcodeImage = parcel.readString()!!
        redeemType = parcel.readString()!!
    }

    /**
     * Equality and hash use only id, so all items with the same id are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DealItem

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        // String templates and concatenation therefore show only the description, not the
        // data-class form.
        return description
    }

    /**
     * Appends to mallList without clearing it, so a second call would duplicate the malls.
     */
    private fun parseMalls(malls: JSONArray)
        = (0 until malls.length()).forEach {
            val jsonObject = malls.getJSONObject(it)
            mallList.add(Mall.createFromJson(jsonObject))
        }

    /**
     * Each field is handled in its own try, so an empty or badly formatted value leaves just that
     * field unchanged and its Date null. The patterns use the default locale, so month names
     * follow the device. A second call fails to re-parse the display text, which is then kept.
     */
    fun formatDates() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            startsOnDate = format.parse(startsOn)
            startsOn = SimpleDateFormat("MMM dd, yyyy").format(startsOnDate)
        } catch (ignored: Exception) {}

        try {
            // redeemedOn has no Date field; only its text is reformatted.
            redeemedOn = SimpleDateFormat("MMM dd").format(format.parse(redeemedOn))
        } catch (ignored: Exception) {}

        try {
            endsOnDate = format.parse(endsOn)
            endsOn = SimpleDateFormat("MMM dd").format(endsOnDate)
        } catch (ignored: Exception) {}
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(origin)
        parcel.writeString(brandName)
        parcel.writeString(shareThisLink)
        parcel.writeString(logoUrl)
        parcel.writeString(headLine)
        parcel.writeString(subHeadLine)
        parcel.writeString(description)
        parcel.writeFloat(amount)
        parcel.writeString(startsOn)
        // A missing date is written as the current time
        parcel.writeLong(if (startsOnDate != null) startsOnDate!!.time else Date().time)
        parcel.writeString(endsOn)
        parcel.writeLong(if (endsOnDate != null) endsOnDate!!.time else Date().time)
        parcel.writeString(redeemedOn)
        parcel.writeString(imageUrl)
        parcel.writeString(cappingType)
        // Stored as a byte, 1 for true and 0 for false, which the Parcel constructor reads back.
        parcel.writeByte(if (limited) 1 else 0)
        parcel.writeInt(remaining)
        parcel.writeInt(timeForActivation)
        parcel.writeInt(redemptionsLeft)
        parcel.writeString(howToAvailHtm)
        parcel.writeString(termsAndConditionsHtm)
        parcel.writeString(dti)
        parcel.writeInt(isWishlisted)
        parcel.writeInt(redeemStatus)
        parcel.writeString(barcodeImage)
        parcel.writeString(redeemType)
    }

    override fun describeContents(): Int {
        return 0
    }

    object Factory {
        /**
         * Returns null when any exception occurs, for example a missing "id", "headline" or
         * "subhead", or a present category lacking "id" or "name".
         */
        fun createFromJson(json: JSONObject): DealItem? {

            return try {
                DealItem(
                    id = json.getString("id")
                ).apply {
                    brandName = json.optString("brand")
                    logoUrl = json.optString("logo", "")
                    // An empty "logo", whether missing or blank, falls back to "img_square_sm".
                    if (logoUrl.isEmpty()) {
                        logoUrl = json.optString("img_square_sm")
                    }
                    shareThisLink = json.optString("link")
                    headLine        = json.getString("headline")
                    subHeadLine     = json.getString("subhead")
                    description     = json.optString("description")
                    startsOn        = json.optString("actual_starts_on", "")
                    endsOn          = json.optString("actual_ends_on")
                    redeemedOn      = json.optString("redeemed_on")

                    // Must follow the three date assignments above, since it parses those strings
                    // in place.
                    formatDates()

                    imageUrl        = json.optString("img_square_lg")
                    cappingType     = json.optString("capping_type")
                    limited         = json.optInt("limited") == 1
                    timeForActivation     = json.optInt("time_for_activation")
                    // A -1 marks that the JSON did not give this count.
                    redemptionsLeft = json.optInt("redemptions_left", -1)
                    if (limited) {
                        remaining = json.optInt("remaining", -1)
                    }
                    howToAvailHtm   = json.optString("how_to_avail")
                    termsAndConditionsHtm   = json.optString("terms_conditions")
                    dti             = json.optString("dti")
                    isWishlisted    = json.optInt("wishlisted")
                    redeemStatus    = json.optInt("redeemed")
                    barcodeImage    = json.optString("barcode")
                    redeemType      = json.optString("redeem_type")

                    val malls = json.optJSONArray("malls")
                    if (malls != null)
                        parseMalls(malls)

                    // A missing "category" object yields a placeholder Category with id "-1" and
                    // an empty name, so category is non-null after a successful parse.
                    category = json.optJSONObject("category").let { jsonObject ->
                        if (jsonObject == null)
                            Category(
                                id   = "-1",
                                name = ""
                            )
                        else
                            Category(
                                id   = jsonObject.getString("id"),
                                name = jsonObject.getString("name")
                            )
                    }

                    // This removes "malls" from the caller's JSONObject itself, and it runs after
                    // parseMalls so the malls are already read.
                    json.remove("malls")
                    origin = json.toString(2)
                }
            } catch (ex: Exception) { null }
        }
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<DealItem> {
        override fun createFromParcel(parcel: Parcel): DealItem {
            return DealItem(parcel)
        }

        override fun newArray(size: Int): Array<DealItem?> {
            return arrayOfNulls(size)
        }
    }
}
