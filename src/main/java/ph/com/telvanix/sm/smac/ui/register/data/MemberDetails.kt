/*
 * Member record built from a member-details JSON object and written back out as a fixed MEMDATA
 * request body. The companion factories read required fields with getString and title-case first
 * and last names; the four-argument variant also fills the mutable address and profile fields with
 * optString defaults. Mobile number and email stay mutable so they can change before toString,
 * which delegates to toJson, serializes the record; that template writes only constructor fields
 * and leaves the mutable extras out.
 */
package ph.com.telvanix.sm.smac.ui.register.data

import org.json.JSONException
import org.json.JSONObject
import ph.com.telvanix.sm.smac.Converter
import java.util.Locale
import java.util.regex.Pattern

data class MemberDetails(
    val cardNumber: String,
    val name: Name,
    val bday: String,
    val cardExpiry: String,
    val gender: String,
    var mobileNumber: String,
    var email: String,
) {
    /**
     * This class never reads password or otpMethod; password stays null until a caller assigns it.
     */
    var password: String? = null
    var otpMethod: String = "mobile"

    var provinceName = ""
    var cityName = ""
    var brgyName = ""
    var civilStatus = ""
    var occupation = ""
    var formattedEmail = ""

    /**
     * Expects a dash-separated date of at least three parts and drops the middle one, so
     * "12-31-2025" becomes "12-2025"; fewer than three parts throws IndexOutOfBoundsException.
     */
    fun getCardExpiryDateWithoutDayOfMonth() = cardExpiry.split("-").let { it[0] + "-" + it[2] }

    fun formatEmail(): String {
        val split = email.split("@")
        val beforeAt = split[0]

        val regEx = "^[a-zA-Z0-9]+$"
        val pattern = Pattern.compile(regEx)
        if (pattern.matcher(beforeAt).matches()) {
            return email.lowercase(Locale.getDefault())
        } else {
            return beforeAt.uppercase(Locale.getDefault()) + "@" + split[1]
        }

    }

    // <editor-fold desc="JSON string template">
    override fun toString() = toJson()

    /**
     * Built by string concatenation: only the names and email go through jsonEscape, the other
     * values are inserted as they are, and the header fields, MI, address lines and CivilStatus
     * are constant text.
     */
    private fun toJson(): String {
        val json: String = "{\n" +
                "    \"FunctionCode\": \"MEMDATA\",\n" +
                "    \"ReferenceNo\": \"1\",\n" +
                "    \"SourceSystem\": \"MOBILE APPS\",\n" +
                "    \"Cardnumber\": \"$cardNumber\",\n" +
                "    \"MessageCode\": \"SMACAPI-0000\",\n" +
                "    \"MessageText\": \"Success\",\n" +
                "    \"Hash\": \"YOUR_HASH_HERE\",\n" +
                "    \"MemberDetails\": {\n" +
                "        \"FirstName\": \"${jsonEscape(name.firstName)}\",\n" +
                "        \"MI\": \"\",\n" +
                "        \"LastName\": \"${jsonEscape(name.lastName)}\",\n" +
                "        \"CardExpiry\": \"$cardExpiry\",\n" +
                "        \"BirthDate\": \"$bday\",\n" +
                "        \"Gender\": \"$gender\",\n" +
                "        \"Citizenship\": \"\",\n" +
                "        \"Mobile\": \"${mobileNumber}\",\n" +
                "        \"LandLine\": \"\",\n" +
                "        \"EmailAddress\": \"${jsonEscape(email)}\"\n" +
                "    },\n" +
                "    \"MailingAddress\": {\n" +
                "        \"Address1\": \"\",\n" +
                "        \"Address2\": \"\",\n" +
                "        \"Address3\": \"\",\n" +
                "        \"Address4\": \"\",\n" +
                "        \"Country\": \"Others\",\n" +
                "        \"Zip\": \"\"\n" +
                "    },\n" +
                "    \"MemberInfo\": {\n" +
                "        \"MOLastName\": \"\",\n" +
                "        \"MOMiddleInitial\": \"\",\n" +
                "        \"MOFirstName\": \"\",\n" +
                "        \"CivilStatus\": \"2\",\n" +
                "        \"Profession\": \"\",\n" +
                "        \"Industry\": \"\",\n" +
                "        \"Income\": \"\",\n" +
                "        \"HomeOwnership\": \"\",\n" +
                "        \"CarOwnership\": \"\",\n" +
                "        \"Children\": \"\",\n" +
                "        \"Household\": \"\",\n" +
                "        \"WithDOBUpd\": \"0\"\n" +
                "    }\n" +
                "}"
        return json
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters and wraps the result in
     * quotes; trimming the first and last character keeps just the escaped body, so a"b yields
     * a\"b.
     */
    private fun jsonEscape(value: String): String {
        val quoted = JSONObject.quote(value)
        return quoted.substring(1, quoted.length - 1)
    }
    // </editor-fold>

    companion object {
        /**
         * Reads the bare member-details object; getString throws JSONException if any of the eight
         * keys is missing, the middle initial is kept as received, and the mutable extras keep
         * their empty defaults.
         */
        @Throws(JSONException::class)
        fun toMemberDetail(cardNumber: String, memberDetails: JSONObject): MemberDetails {
            val firstName = Converter.convertToTitleCaseSplitting(memberDetails.getString("FirstName"))
            val middleName = memberDetails.getString("MI")
            val lastName = Converter.convertToTitleCaseSplitting(memberDetails.getString("LastName"))
            val name = Name(firstName, middleName, lastName)

            val birthDate = memberDetails.getString("BirthDate")
            val cardExpiry = memberDetails.getString("CardExpiry")
            val gender = memberDetails.getString("Gender")
            val mobileNumber = memberDetails.getString("Mobile")
            val emailAddress = memberDetails.getString("EmailAddress")

            return MemberDetails(cardNumber, name, birthDate, cardExpiry, gender, mobileNumber, emailAddress)
        }

        /**
         * Same required reads as the two-argument overload, then optional ones: Address4, Address3
         * and Address2 fill provinceName, cityName and brgyName, and Occupation fills occupation.
         * Missing keys fall back to "", except CivilStatus, which falls back to "0".
         */
        @Throws(JSONException::class)
        fun toMemberDetail(cardNumber: String, memberDetails: JSONObject,
                           mailingAddress: JSONObject, memberInfo: JSONObject): MemberDetails {
            val firstName = Converter.convertToTitleCaseSplitting(memberDetails.getString("FirstName"))
            val middleName = memberDetails.getString("MI")
            val lastName = Converter.convertToTitleCaseSplitting(memberDetails.getString("LastName"))
            val name = Name(firstName, middleName, lastName)

            val birthDate = memberDetails.getString("BirthDate")
            val cardExpiry = memberDetails.getString("CardExpiry")
            val gender = memberDetails.getString("Gender")
            val mobileNumber = memberDetails.getString("Mobile")
            val emailAddress = memberDetails.getString("EmailAddress")
            val rtn = MemberDetails(cardNumber, name, birthDate, cardExpiry, gender, mobileNumber, emailAddress)
            rtn.provinceName = mailingAddress.optString("Address4", "")
            rtn.cityName = mailingAddress.optString("Address3", "")
            rtn.brgyName = mailingAddress.optString("Address2", "")
            rtn.civilStatus = memberInfo.optString("CivilStatus", "0")
            rtn.occupation = memberInfo.optString("Occupation", "")
            return rtn
        }
    }
}
