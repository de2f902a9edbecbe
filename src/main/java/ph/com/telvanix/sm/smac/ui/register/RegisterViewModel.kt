/*
 * Builds JSON request bodies for the registration flow (OTP generation and checking, member
 * lookup, registration, card-name check, card check) and posts each one on its own AsyncTask,
 * along with a form-encoded reference-number request. Every task runs the HTTP call in
 * doInBackground and assigns the outcome to the inherited response value in onPostExecute. That
 * outcome can be a raw response string, a Boolean, a MemberDetails, a CardVerification, a
 * ReferenceNumber, an error message or an exception, so observers tell results apart by type.
 * Because all tasks share that one holder, the task that finishes last decides its value.
 * getMemberData stores the card number in mCardNumber and leaves the parsed member in
 * MainApplication.importantApiResult. The OTP methods read that stored member, so whether they
 * send anything depends on a member lookup having finished first.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.CardVerification
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.ReferenceNumber
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails

class RegisterViewModel : BaseViewModel() {

    /**
     * Declared lateinit, so it must be assigned before its first read, or the read throws.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context

    /**
     * Holds one ReferenceNumber shared by every instance of this class, starting from the value
     * "1".
     */
    companion object {
        var referenceNumber = ReferenceNumber("1")
    }

    /**
     * Satisfies the generic execute contract of BaseViewModel by always returning null; the real
     * work is started through the named request methods below.
     */
    override fun <T> execute(vararg params: Any?): T? {
        return null
    }

    /**
     * Set by getMemberData before its task starts, and read with !! by GetMemberDataTask when it
     * builds a MemberDetails, so it is non-null whenever that task reaches the read.
     */
    private var mCardNumber: String? = ""

    // escapes quotes, backslashes and control characters for use inside a JSON string literal
    private fun jsonEscape(value: String?): String {
        // JSONObject.quote returns the escaped text wrapped in double quotes, and the substring
        // strips those outer quotes. For example, the input a"b is quoted as "a\"b" and comes back
        // as a\"b. A null input goes through Kotlin's nullable toString and becomes the four
        // letters null.
        val quoted = JSONObject.quote(value.toString())
        return quoted.substring(1, quoted.length - 1)
    }

    /**
     * Sends an OTP only when the member is not set up for email OTP; otherwise the call does
     * nothing and publishes no result.
     */
    fun generateOtp(mobileNumberOrEmail: String, cardNumber: String){
        val isEmailOtp: Boolean
        val importante = MainApplication.importantApiResult
        // The && short-circuits, so the cast of otpMethod runs only when the stored result really
        // is a MemberDetails; any other stored value, including null, counts as not email.
        isEmailOtp = (importante is MemberDetails) && ((importante.otpMethod as String).contentEquals("email"))
        if (!isEmailOtp) {
            sendOtpToMobile(mobileNumberOrEmail, cardNumber)
        }
    }

    /**
     * Strips a leading plus, so "+15551234" is sent as "15551234". A null number passes the check
     * untouched and is escaped into the text null.
     */
    private fun sendOtpToMobile(mobileNumParam: String?, cardNumber: String){
        var mobileNum = mobileNumParam
        if(mobileNum != null && mobileNum.startsWith("+")){
            // drop the leading plus sign
            mobileNum = mobileNum.substring(1)
        }
        // Every field is an object holding its value plus encrypted and hash flags, and this
        // payload writes the flags as quoted strings. Only the card number and mobile number go
        // through jsonEscape, so quotes or backslashes in them cannot break the JSON.
        val payload = "{\n" +
                "    \"RequestFormat\": {\n" +
                "        \"value\": \"OTPGen\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"0\"\n" +
                "    },\n" +
                "    \"FunctionCode\": {\n" +
                "        \"value\": \"OTP-GEN\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"ReferenceNo\": {\n" +
                "        \"value\": \"1\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"SourceSystem\": {\n" +
                "        \"value\": \"MOBILE APPS\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape(cardNumber)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"Mobile\": {\n" +
                "        \"value\": \"${jsonEscape(mobileNum)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"

        // A new task instance is built for each call, because an AsyncTask can be executed only
        // once.
        OtpTask().execute(payload)
    }

    /**
     * Uses the same email-versus-mobile test as generateOtp and validates only in the mobile case.
     * pinCode defaults to an empty string, which is escaped into an empty value.
     */
    fun validateOtp(pinCode: String? = "", cardNumber: String, mobileNo: String) {
        val isEmailOtp: Boolean
        val importante = MainApplication.importantApiResult
        isEmailOtp = (importante is MemberDetails) && ((importante.otpMethod as String).contentEquals("email"))
        //if validating using email, pin pass an empty string since it is not used
        if (!isEmailOtp) {
            validateOtpFromMobile(mobileNo, cardNumber, pinCode)
        }
    }

    /**
     * Builds the same body as the OTP send, with its own RequestFormat and FunctionCode values and
     * an added PinCode field, and strips a leading plus from the mobile number the same way.
     */
    private fun validateOtpFromMobile(mobileNoParam: String?, cardNumber: String, pinCode: String?) {
        var mobileNo = mobileNoParam
        if(mobileNo != null && mobileNo.startsWith("+")){
            // drop the leading plus sign
            mobileNo = mobileNo.substring(1)
        }
        val payload = "{\n" +
                "    \"RequestFormat\": {\n" +
                "        \"value\": \"OTPVal\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"0\"\n" +
                "    },\n" +
                "    \"FunctionCode\": {\n" +
                "        \"value\": \"OTP-VAL\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"ReferenceNo\": {\n" +
                "        \"value\": \"1\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"SourceSystem\": {\n" +
                "        \"value\": \"MOBILE APPS\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape(cardNumber)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"Mobile\": {\n" +
                "        \"value\": \"${jsonEscape(mobileNo)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"PinCode\": {\n" +
                "        \"value\": \"${jsonEscape(pinCode)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"
        OtpTask().execute(payload)
    }

    /**
     * The card number must be stored before the task starts, because the background parser reads
     * it back to build the MemberDetails.
     */
    fun getMemberData(cardNumber: String){

        mCardNumber = cardNumber

        // Unlike the OTP payloads, this body writes the encrypted and hash flags as bare JSON
        // numbers, not quoted strings.
        val payload = "{\n" +
                "\t\"RequestFormat\": {\n" +
                "\t\t\"value\": \"RequestFormat\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 0\n" +
                "\t},\n" +
                "\t\"FunctionCode\": {\n" +
                "\t\t\"value\": \"MEMDATA\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "\t},\n" +
                "\t\"ReferenceNo\": {\n" +
                "\t\t\"value\": \"1\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "\t},\n" +
                "\t\"SourceSystem\": {\n" +
                "\t\t\"value\": \"MOBILE APPS\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape(cardNumber)}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    }\n" +
                "}\n"

        GetMemberDataTask().execute(payload)
    }

    /**
     * Each property is turned into text with a string template before escaping, so any null
     * property is sent as the text null.
     */
    fun register(memberDetails: MemberDetails){

        val payload = "{\n" +
                "\t\"RequestFormat\": {\n" +
                "\t\t\"value\": \"RegRequest\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 0\n" +
                "\t},\n" +
                "\t\"FunctionCode\": {\n" +
                "\t\t\"value\": \"REG\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "\t},\n" +
                "\t\"ReferenceNo\": {\n" +
                "\t\t\"value\": \"1\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "\t},\n" +
                "\t\"SourceSystem\": {\n" +
                "\t\t\"value\": \"MOBILE APPS\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 1\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape("${memberDetails.cardNumber}")}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"BirthDate\": {\n" +
                "        \"value\": \"${jsonEscape("${memberDetails.bday}")}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"ExpiryDate\": {\n" +
                "        \"value\": \"${jsonEscape("${memberDetails.getCardExpiryDateWithoutDayOfMonth()}")}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"Mobile\": {\n" +
                "        \"value\": \"${jsonEscape("${memberDetails.mobileNumber}")}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"Email\": {\n" +
                "        \"value\": \"${jsonEscape(memberDetails.formatEmail())}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"Password\": {\n" +
                "        \"value\": \"${jsonEscape(memberDetails.password)}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    }\n" +
                "}"
        RegisterTask().execute(payload)
    }

    fun verifyName(cardNumber: String, cardName: String){
        // The card number and card name are escaped; all other values are fixed literals.
        val payload = "{\n" +
                "    \"RequestFormat\": {\n" +
                "        \"value\": \"RegVerification\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"0\"\n" +
                "    },\n" +
                "    \"FunctionCode\": {\n" +
                "        \"value\": \"REGVER\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"ReferenceNo\": {\n" +
                "        \"value\": \"1\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"SourceSystem\": {\n" +
                "        \"value\": \"MOBILE APPS\",\n" +
                "        \"CARDVER\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape(cardNumber)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardName\": {\n" +
                "        \"value\": \"${jsonEscape(cardName)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"
        VerififyCardNameTask().execute(payload)
    }

    fun doCardVerification(cardNumber: String){
        // DOB is always sent as a literal dash, so this check depends only on the card number.
        val payload = "{\n" +
                "    \"RequestFormat\": {\n" +
                "        \"value\": \"CardVerification\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"0\"\n" +
                "    },\n" +
                "    \"FunctionCode\": {\n" +
                "        \"value\": \"CARDVER\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"ReferenceNo\": {\n" +
                "        \"value\": \"1\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"SourceSystem\": {\n" +
                "        \"value\": \"MOBILE APPS\",\n" +
                "        \"CARDVER\": \"0\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${jsonEscape(cardNumber)}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"DOB\": {\n" +
                "        \"value\": \"-\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"
        VerififyCardTask().execute(payload)
    }

    /**
     * Takes no input: the request body is fixed inside the task.
     */
    fun getNewReferenceNumber(){
        GetReferenceNumber().execute()
    }

    /**
     * Used for both OTP generation and OTP validation; it publishes the raw response data or an
     * exception message without parsing anything.
     */
    private inner class OtpTask : AsyncTask<Any, Void, HttpClientResponse>(){

        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}/v1/loyalty/form/"
            var response = HttpClientResponse()
            try {
                // The payload is the single string passed to execute; on any failure, the
                // exception message replaces the response data and can be null.
                response = HttpClientHelper.doPost(url, params[0] as String)
            }catch (e: Exception){
                response.responseData = e.message
            }
            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            // onPostExecute runs on the main thread, so the shared response is always updated
            // there.
            response.value = result?.responseData
        }
    }

    /**
     * Posts the registration body and, like OtpTask, forwards the response data unparsed.
     */
    private inner class RegisterTask : AsyncTask<Any, Void, HttpClientResponse>(){

        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}//v1/loyalty/form"
            var response = HttpClientResponse()

            try {
                response = HttpClientHelper.doPost(url, params[0] as String)
            }catch (e: Exception){
                response.responseData = e.message
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }

    }

    /**
     * Parses the member lookup reply. A reply with MemberDetails publishes a MemberDetails object,
     * a reply with only MessageCode publishes a message string, and any other reply leaves the raw
     * response data in place.
     */
    private inner class GetMemberDataTask : AsyncTask<Any, Void, HttpClientResponse>(){
        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}//v1/loyalty/form"
            var response = HttpClientResponse()

            try {
                response = HttpClientHelper.doPost(url, params[0] as String)

                val data = response.responseData?.toString()
                // A null or non-JSON body makes this constructor throw, and the catch below
                // publishes the exception message instead.
                val json = JSONObject(data)

                if(json.has("MemberDetails")){
                    // The raw JSON is kept in GlobalData before any parsing that could fail, so it
                    // survives even if building the MemberDetails throws.
                    GlobalData.addData("LOADED_MEMBER_DETAILS_JSON", data)
                    // The address and member-info sections are used only when both are present; if
                    // either is missing, only the MemberDetails section is parsed.
                    if(json.has("MailingAddress") && json.has("MemberInfo")){
                        val memberData = json.getJSONObject("MemberDetails")
                        val mailingAddress = json.getJSONObject("MailingAddress")
                        val memberInfo = json.getJSONObject("MemberInfo")
                        MainApplication.importantApiResult = MemberDetails.toMemberDetail(mCardNumber!!, memberData, mailingAddress, memberInfo)
                    } else {
                        val memberData = json.getJSONObject("MemberDetails")
                        MainApplication.importantApiResult = MemberDetails.toMemberDetail(mCardNumber!!, memberData)
                    }
                    // The same parsed object is both stored globally for the OTP methods and
                    // published to observers.
                    response.responseData = MainApplication.importantApiResult
                } else if(json.has("MessageCode")){
                    val messageCode = json.getString("MessageCode")
                    // GlobalData maps message codes to display text; a code with no entry is shown
                    // as "Error:" followed by the code.
                    if(GlobalData.hasData(messageCode)){
                        response.responseData = GlobalData.getData(messageCode) as String
                    } else {
                        response.responseData = "Error: $messageCode"
                    }
                }
            } catch (e: Exception){
                response.responseData = e.message
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }

    /**
     * Publishes a Boolean for the card-name check. On failure the reason is left in GlobalData
     * under "message" for the caller to read.
     */
    private inner class VerififyCardNameTask : AsyncTask<Any, Void, HttpClientResponse>(){
        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}/v1/loyalty/form"
            var response = HttpClientResponse()

            try {
                // Clears the previous message first, so a success or an early failure never shows
                // text left over from an earlier call.
                GlobalData.removeData("message")
                response = HttpClientHelper.doPost(url, params[0] as String)
                val `object` = response.responseData

                // Defaults to false, so a reply with no MessageText, or a non-string reply, counts
                // as a failed check and stores no message.
                response.responseData = false

                if(`object` is String){
                    val json = JSONObject(`object`)
                    if(json.has("MessageText")) {
                        val messageText = json.getString("MessageText")
                        // Success is decided by a case-insensitive substring match, so
                        // "Verification Successful" yields true.
                        val found = messageText.contains("success", ignoreCase = true)

                        if(found){
                            response.responseData = true
                        } else {
                            // getString throws if MessageCode is missing; the catch then publishes
                            // the exception message instead of false.
                            val messageCode = json.getString("MessageCode")
                            if(GlobalData.hasData(messageCode)){
                                GlobalData.addData("message", GlobalData.getData(messageCode) as String)
                            }else{
                                GlobalData.addData("message", "Error: $messageCode")
                            }
                        }
                    }
                }
            }catch (e: Exception){
                // An exception turns the published value into a String or null instead of a
                // Boolean.
                response.responseData = e.message
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }

    /**
     * Turns a string reply into a CardVerification; any other kind of response data is published
     * as it is.
     */
    private inner class VerififyCardTask : AsyncTask<Any, Void, HttpClientResponse>(){
        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}/v1/loyalty/form"
            var response = HttpClientResponse()

            try {
                response = HttpClientHelper.doPost(url, params[0] as String)
                val ob = response.responseData
                if(ob is String){
                    val json = JSONObject(ob)
                    // optString yields an empty string when the message fields are missing, but
                    // getString for CardStatus and ActivityCode throws, so a reply missing either
                    // one publishes the exception message.
                    val messageCode = json.optString("MessageCode")
                    val messageText = json.optString("MessageText")
                    val cardStatus = json.getString("CardStatus")
                    val cardActivity = json.getString("ActivityCode")

                    response.responseData = CardVerification(cardStatus, cardActivity, messageCode, messageText)
                }
            }catch (e: Exception){
                response.responseData = e.message
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }

    /**
     * Requests a new reference number and, on success, publishes it wrapped in a ReferenceNumber.
     */
    private inner class GetReferenceNumber : AsyncTask<Any, Void, HttpClientResponse>(){
        override fun doInBackground(vararg params: Any): HttpClientResponse {
            val url = "${MainApplication.endpoint}/v1/terminal/reference_number"
            var response = HttpClientResponse()

            try {
                // This is the only request sent form-encoded; its fixed body names the platform.
                response = HttpClientHelper.doPost(url, "platform=Android", "application/x-www-form-urlencoded")
                val resp = response.responseData
                if(resp is String){
                    val json = JSONObject(resp)
                    // A reply without success set to true leaves the raw response string as the
                    // published value.
                    if(json.optBoolean("success", false)){
                        val data = json.getString("data")
                        response.responseData = ReferenceNumber(data)
                    }
                }
            } catch (e: Exception){
                // Unlike the other tasks, this one publishes the exception object itself rather
                // than its message.
                response.responseData = e
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }
}
