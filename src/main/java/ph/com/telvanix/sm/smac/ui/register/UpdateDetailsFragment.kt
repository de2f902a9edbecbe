/*
 * Shows a member's card number, name, gender and birthday for confirmation, then registers the
 * member and posts an update-info form for them. Pressing Next first calls viewModel.register with
 * the MemberDetails held in MainApplication.importantApiResult. The answer comes back through
 * onResponseReceived and checkIfRegWasSuccessful, which on success sends a notification email and
 * starts UpdateInfoTask. That task clears retryRegistration, so later presses and retry() only
 * repeat the update. The birthday EditTexts are shared state: compileBirthdayInputs reads them for
 * the Next check, for enabling the date picker and for the DOB value in the request body.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.smac.accounts.EmailNotificationSender
import ph.com.telvanix.smac.core.ui.WebContentUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Depends on importantApiResult being a MemberDetails. With any other value, or null, Next is
 * disabled and its click does nothing.
 */
class UpdateDetailsFragment : RegisterFragment() {

    /**
     * When true, Next registers the member. UpdateInfoTask.onPreExecute sets it to false.
     * checkIfRegWasSuccessful and the error path of onResponseReceived set it back to true, so any
     * failed registration is registered again on the next press.
     */
    private var retryRegistration = true
    private var retryUpdateProfile = false
    /**
     * Sentinel birthday. The inputs are prefilled with "01", "01" and "1900", so
     * compileBirthdayInputs returns exactly this string until a birthday is loaded or picked. Next
     * rejects it, and the date picker icon is enabled only while it is present.
     */
    private val defaultDate = "01-01-1900"

    //default gender - male
    private var gender = 1

    /**
     * Replays a Next click, so a retry takes the same branch that retryRegistration selects: a
     * full registration, or only the profile update.
     */
    override fun retry() {
        this.requireView().findViewById<TextView>(R.id.next_button)?.performClick()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_registration_details, container, false)
    }

    /**
     * Wires all click listeners first, then prefills the sentinel birthday, then overwrites it
     * from the member's bday if that parses. This order is what lets a failed parse leave the
     * sentinel in place.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        this.requireView().findViewById<TextView>(R.id.next_button)?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Connectivity is checked before anything else; when offline, nothing is
                        // sent and onInternetProblem is shown instead.
                        if (hasInternetConnectivity()) {
                            if (MainApplication.importantApiResult is MemberDetails) {
                                // Single-digit inputs are padded before the comparison. For
                                // example, "1", "1", "1900" becomes "01-01-1900" and is rejected
                                // like the prefilled value.
                                if (compileBirthdayInputs() == defaultDate) {
                                    Toast.makeText(activity, "Please provide your birthday", Toast.LENGTH_LONG).show()
                                } else {
                                    if (retryRegistration) {
                                        // The loading view shown here is dismissed by
                                        // onResponseReceived, which calls doneLoadingFragment on
                                        // every path.
                                        this@UpdateDetailsFragment.loadingFragment()
                                        val memberDetails =
                                                MainApplication.importantApiResult as MemberDetails
                                        viewModel.register(memberDetails)
                                    } else {
                                        // Reached after a successful registration. UpdateInfoTask
                                        // shows its own loading view in onPreExecute.
                                        UpdateInfoTask().execute()
                                    }
                                }
                            }
                        } else {
                            onInternetProblem()
                        }
                    }
                })


        setupConsentView()



        this.requireView().findViewById<TextView>(R.id.btn_send_message)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        launchEmailClient("feedback@rewards.example")
                    }
                })
        // Each gender button swaps both images so that only one appears selected. The gender field
        // (1 here, 2 for female) goes into the Gender slot of the update request.
        this.requireView().findViewById<ImageView>(R.id.imageButtonMale)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@UpdateDetailsFragment.requireView()
                                .findViewById<ImageView>(R.id.imageButtonMale)
                                ?.setImageResource(R.drawable.male_selected)
                        this@UpdateDetailsFragment.requireView()
                                .findViewById<ImageView>(R.id.imageButtonFemale)
                                ?.setImageResource(R.drawable.female_option)
                        gender = 1
                    }
                })
        this.requireView().findViewById<ImageView>(R.id.imageButtonFemale)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        this@UpdateDetailsFragment.requireView()
                                .findViewById<ImageView>(R.id.imageButtonMale)
                                ?.setImageResource(R.drawable.male_option)
                        this@UpdateDetailsFragment.requireView()
                                .findViewById<ImageView>(R.id.imageButtonFemale)
                                ?.setImageResource(R.drawable.female_selected)
                        gender = 2
                    }
                })

        // Prefills the inputs to match defaultDate, so compileBirthdayInputs reports "no birthday"
        // until real values replace these.
        this.requireView().findViewById<EditText>(R.id.month_input)
                ?.setText("01")
        this.requireView().findViewById<EditText>(R.id.year_input)
                ?.setText("1900")
        this.requireView().findViewById<EditText>(R.id.day_of_month_input)
                ?.setText("01")

        // Starts at the current moment. It is replaced by the parsed birthday when possible, and
        // its month and day become the date picker's initial selection.
        val calendar = Calendar.getInstance()
        if (MainApplication.importantApiResult != null) {
            if (MainApplication.importantApiResult is MemberDetails) {
                // The name is shown only if the stored value is a String; otherwise the name field
                // keeps its layout text.
                val name = GlobalData.getData("regvername")

                val memberDetails = MainApplication.importantApiResult as MemberDetails

                this.requireView().findViewById<TextView>(R.id.textinput_card_number)
                        ?.setText(memberDetails.cardNumber.toString())
                if (name is String) {
                    this.requireView().findViewById<TextView>(R.id.textinput_card_name)
                            ?.setText(name)
                }
                // Triggers the female listener, so whenever member details are present the gender
                // starts at 2 with the female image selected, rather than the field's initial 1.
                this.requireView().findViewById<ImageView>(R.id.imageButtonFemale)
                        ?.performClick()

                // getBirthday throws when bday cannot be parsed, so the inputs then keep the
                // sentinel and calendar stays on today.
                this.requireView().findViewById<TextView>(R.id.next_button)
                        ?.setEnabled(true)

                try {
                    // bday must be in MM-dd-yyyy form. For example, "03-07-1985" fills the inputs
                    // with "03", "07" and "1985".
                    val birthday = getBirthday(memberDetails)
                    calendar.clear()
                    calendar.time = birthday

                    // Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two
                    // digits to match the sentinel's format.
                    var monthStr = (calendar.get(Calendar.MONTH) + 1).toString()
                    if (monthStr.length == 1) {
                        monthStr = "0$monthStr"
                    }
                    this.requireView().findViewById<EditText>(R.id.month_input)
                            ?.setText(monthStr)

                    var dayOfMonthStr = (calendar.get(Calendar.DAY_OF_MONTH)).toString()
                    if (dayOfMonthStr.length == 1) {
                        dayOfMonthStr = "0$dayOfMonthStr"
                    }
                    this.requireView().findViewById<EditText>(R.id.day_of_month_input)
                            ?.setText(dayOfMonthStr)

                    val yearStr = (calendar.get(Calendar.YEAR)).toString()
                    this.requireView().findViewById<EditText>(R.id.year_input)
                            ?.setText(yearStr)
                } catch (e: Exception) {
                }

            } else {
                // Details exist but are not a MemberDetails, so Next stays disabled.
                this.requireView().findViewById<TextView>(R.id.next_button)
                        ?.setEnabled(false)
            }
        } else {
            this.requireView().findViewById<TextView>(R.id.next_button)
                    ?.setEnabled(false)
        }

        // These are either the loaded birthday's month and day or today's, and they seed the
        // picker's initial selection.
        val monthOfYear = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)

        val birthdayInputStr = compileBirthdayInputs()
        // The picker can be used only while the inputs still hold the sentinel. A birthday loaded
        // from the member details therefore cannot be changed through the picker.
        this.requireView().findViewById<ImageView>(R.id.pick_date_time).isEnabled =
                birthdayInputStr == defaultDate
        var year = calendar.get(Calendar.YEAR)
        if (this.requireView().findViewById<ImageView>(R.id.pick_date_time).isEnabled) {
            // When the picker is usable, its initial year and its maximum year are both the
            // current year minus 18. For example, the picker opens 18 years before today's month
            // and day.
            year = Calendar.getInstance().get(Calendar.YEAR) - 18
        }
        this.requireView().findViewById<ImageView>(R.id.pick_date_time)?.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Set the Date Picker Dialog
                        val datePickerDialog = DatePickerDialog(
                                activity!!,
                                object : DatePickerDialog.OnDateSetListener {
                                    // These parameters shadow the outer year, monthOfYear and
                                    // dayOfMonth. Here they are the user's pick, with a zero-based
                                    // month.
                                    override fun onDateSet(view: DatePicker, year: Int,
                                                           monthOfYear: Int, dayOfMonth: Int) {

                                        // The picker's zero-based month matches Calendar.MONTH,
                                        // which calculateAge expects, so it is passed unchanged.
                                        val age = calculateAge(monthOfYear, dayOfMonth, year)
                                        // Clears any earlier under-age message before checking the
                                        // new pick.
                                        requireView().findViewById<TextView>(R.id.bday_err).setText("")
                                        // An under-age pick leaves the inputs at their previous
                                        // values and disables Next until an acceptable date is
                                        // chosen.
                                        if (age < 18) {
                                            requireView().findViewById<TextView>(R.id.bday_err).setText("You must be 18 or above to register.")
                                            requireView().findViewById<TextView>(R.id.next_button)?.isEnabled = false
                                        } else {
                                            //show birthday on pick date and time
                                            var month = (monthOfYear + 1).toString()
                                            // A picked month of 0 becomes "1" and then "01", the
                                            // two-digit form that compileBirthdayInputs and the
                                            // server body use.
                                            if (month.length == 1) {
                                                month = "0$month"
                                            }
                                            this@UpdateDetailsFragment.requireView()
                                                    .findViewById<EditText>(R.id.month_input)
                                                    ?.setText(month)
                                            var dayOfMonthStr = dayOfMonth.toString()
                                            if (dayOfMonthStr.length == 1) {
                                                dayOfMonthStr = "0$dayOfMonthStr"
                                            }
                                            this@UpdateDetailsFragment.requireView()
                                                    .findViewById<EditText>(R.id.day_of_month_input)
                                                    ?.setText(dayOfMonthStr)
                                            this@UpdateDetailsFragment.requireView()
                                                    .findViewById<EditText>(R.id.year_input)
                                                    ?.setText(year.toString())

                                            // Re-enables Next, which an earlier under-age pick may
                                            // have disabled.
                                            this@UpdateDetailsFragment.requireView().findViewById<TextView>(R.id.next_button)?.isEnabled = true
                                        }
                                    }
                                }, year, monthOfYear, dayOfMonth)

                        val minDate = Calendar.getInstance()
                        val maxDate = Calendar.getInstance()
                        // clear() zeroes every field, so setting only the year gives midnight on
                        // January 1 of that year.
                        minDate.clear()
                        maxDate.clear()
                        minDate.set(Calendar.YEAR, 1900)
                        // The year is set first so that the later maximum-month and maximum-day
                        // lookups apply to that year. The result is December 31 of the picker's
                        // year. Dates later in that year can still be picked, and calculateAge
                        // rejects those that make the member under 18.
                        maxDate.set(Calendar.YEAR, year)
                        maxDate.set(Calendar.MONTH, maxDate.getActualMaximum(Calendar.MONTH))
                        maxDate.set(Calendar.DATE, maxDate.getActualMaximum(Calendar.DATE))
                        datePickerDialog.datePicker.minDate = minDate.timeInMillis
                        datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
                        datePickerDialog.show()
                    }
                })
    }

    /**
     * Builds a MM-dd-yyyy style string from the three inputs. A value of exactly one character
     * gets a leading zero; longer or empty text passes unchanged. For example, "3", "7", "1985"
     * gives "03-07-1985", and an empty month with "07" and "1985" gives "-07-1985".
     */
    private fun compileBirthdayInputs(): String {
        val month = this@UpdateDetailsFragment.requireView()
                .findViewById<EditText>(R.id.month_input)
        var monthStr: CharSequence = month.text
        if (monthStr.length == 1) {
            monthStr = "0$monthStr"
        }

        val day_of_month = this@UpdateDetailsFragment.requireView()
                .findViewById<EditText>(R.id.day_of_month_input)
        var dayOfMonthStr: CharSequence = day_of_month.text
        if (dayOfMonthStr.length == 1) {
            dayOfMonthStr = "0$dayOfMonthStr"
        }

        val year = this@UpdateDetailsFragment.requireView()
                .findViewById<EditText>(R.id.year_input)
        return "$monthStr-$dayOfMonthStr-${year.text}"
    }

    @SuppressLint("SimpleDateFormat")
    private fun getBirthday(memberDetails: MemberDetails): Date {
        val formatter = SimpleDateFormat("MM-dd-yyyy")
        val date: Date = formatter.parse(memberDetails.bday)
        return date
    }

    /**
     * The month is zero-based, as in Calendar.MONTH. The age is the difference in years, reduced
     * by one if this year's birthday has not yet come. For example, with today on March 10 and a
     * birthday on March 15 eighteen years earlier, the months are equal and 10 < 15, so the result
     * is 17.
     */
    internal fun calculateAge(month: Int, day: Int, year: Int): Int {
        val birthday = Calendar.getInstance()

        birthday.clear()
        birthday.set(Calendar.YEAR, year)
        birthday.set(Calendar.MONTH, month)
        birthday.set(Calendar.DATE, day)

        val todayAdd = Calendar.getInstance()
        var age = todayAdd.get(Calendar.YEAR) - birthday.get(Calendar.YEAR)

        // Birthday not yet reached this year
        if (todayAdd.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) ||
                (todayAdd.get(Calendar.MONTH) == birthday.get(Calendar.MONTH) &&
                        todayAdd.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))) {
            age--
        }

        return age
    }

    /**
     * Hands the consent TextView and the finish-action string to WebContentUtils, which formats
     * that view.
     */
    private fun setupConsentView() {
        val textView = requireView().findViewById<TextView>(R.id.consent)

        WebContentUtils.setupConsentView(textView, R.string.action_finish)
    }

    /**
     * The loading view is dismissed first on every path. Only a String result is parsed. Anything
     * else, or any exception thrown during parsing, shows a server error, or the internet problem
     * when offline.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        if (data is String) {
            try {
                checkIfRegWasSuccessful(data)
            } catch (e: Exception) {
                // Keeps the next Next press or retry() on the full registration path.
                retryRegistration = true
                retryUpdateProfile = false
                if (hasInternetConnectivity()) {
                    onFragmentInteractionListener?.onSystemError(
                            "Uh Oh",
                            "We couldn't register your account due to some server error"
                    )
                } else {
                    onInternetProblem()
                }
            }
        } else {
            if (hasInternetConnectivity()) {
                onFragmentInteractionListener?.onSystemError(
                        "Uh Oh",
                        "We couldn't register your account due to some server error"
                )
            } else {
                onInternetProblem()
            }
        }
    }

    /**
     * Resets the flags first, so any outcome other than success leaves the next press
     * re-registering. A malformed body makes JSONObject throw, and a missing MessageCode makes
     * getString throw. onResponseReceived catches both.
     */
    private fun checkIfRegWasSuccessful(data: String) {
        retryRegistration = true
        retryUpdateProfile = false

        val jsonObject = JSONObject(data)
        if (!jsonObject.has("MessageText")) {
            onFragmentInteractionListener?.onSystemError(
                    "Uh Oh",
                    "We couldn't register your account due to some server error"
            )
            return
        }

        var messageText = jsonObject.getString("MessageText")
        // On a non-success message, MessageCode replaces the text: its GlobalData entry if one
        // exists, otherwise "Error: " plus the code. For example, an unknown code X gives "Error:
        // X".
        if (!messageText.contains("success", true)) {
            val code = jsonObject.getString("MessageCode")
            if (GlobalData.hasData(code)) {
                messageText = GlobalData.getData(code) as String
            } else {
                messageText = "Error: $code"
            }
        }

        // Checked again after the lookup, so a GlobalData text that contains "success" is treated
        // as a success.
        if (messageText.contains("success", true)) {

            // Next only registers after checking for a MemberDetails, so this cast relies on
            // importantApiResult still holding one.
            val memberDetails = MainApplication.importantApiResult as MemberDetails

            // Sent before the profile update starts, so a later update failure does not undo this
            // notification.
            EmailNotificationSender.sendRegistrationNotification(
                    requireContext(),
                    memberDetails.formatEmail(),
                    memberDetails.name.firstName
            )

            //update info
            UpdateInfoTask().execute()
        } else {
            onFragmentInteractionListener?.onSystemError(
                    "Uh Oh",
                    messageText
            )
        }
    }

    /**
     * Opens a send chooser with the address in EXTRA_EMAIL (which takes an array) and an empty
     * subject and body. If no app can handle the intent, a toast is shown instead of crashing.
     */
    private fun launchEmailClient(email: String) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "application/octet-stream"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        emailIntent.putExtra(Intent.EXTRA_TEXT, "")
        try {
            startActivity(emailIntent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                    context,
                    "$email cannot be open." + " You do not have any email application installed.",
                    Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Runs as an inner class so it can read the fragment's gender, flags and inputs. onPreExecute
     * and onPostExecute run on the main thread; doInBackground runs on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class UpdateInfoTask : AsyncTask<Any, Void, HttpClientResponse>() {

        /**
         * From this point, Next and retry() skip registration and only rerun this task, because
         * registration already succeeded.
         */
        override fun onPreExecute() {
            loadingFragment()
            retryRegistration = false
            retryUpdateProfile = true
        }

        /**
         * Any exception from doPost is wrapped in a new HttpClientResponse with the exception as
         * responseData. onPostExecute tests for exactly that.
         */
        override fun doInBackground(vararg params: Any): HttpClientResponse? {
            val endpoint = MainApplication.endpoint
            var url = endpoint.toString()

            val responseData = HttpClientResponse()
            url += "//v1/loyalty/form"

            try {
                return HttpClientHelper.doPost(url, getUpdatePostBody(), "application/x-www-form-urlencoded")
            } catch (e: Exception) {
                responseData.responseData = e
            }
            return responseData
        }

        /**
         * Builds the request by joining strings, inserting values as they are. The Fields list and
         * the New value are matched by position: both hold 12 semicolon-separated entries, with
         * the three Address slots left empty. If importantApiResult is not a MemberDetails, every
         * member value is written as the text "null".
         */
        private fun getUpdatePostBody(): String {
            val result = MainApplication.importantApiResult
            val memberDetails: MemberDetails?

            if (result is MemberDetails) {
                memberDetails = result
            } else {
                memberDetails = null
            }

            val firstName = memberDetails?.name?.firstName
            val middleName = memberDetails?.name?.middleName
            val lastName = memberDetails?.name?.lastName
            val cardNumber = memberDetails?.cardNumber
            val mobileNumber = memberDetails?.mobileNumber
            val occupation = memberDetails?.occupation
            val civilStatus = memberDetails?.civilStatus
            // Reflects whichever gender button was last tapped when the task runs: 1 for male, 2
            // for female.
            val _gender = gender.toString()
            val emailAddress = memberDetails?.formatEmail()

            val json = "{\n" +
                    "    \"RequestFormat\": {\n" +
                    "        \"value\": \"MPDRequest\",\n" +
                    "        \"encrypted\": \"0\",\n" +
                    "        \"hash\": \"0\"\n" +
                    "    },\n" +
                    "    \"FunctionCode\": {\n" +
                    "        \"value\": \"UPDINFO\",\n" +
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
                    "        \"value\": \"" + cardNumber + "\",\n" +
                    "        \"encrypted\": \"1\",\n" +
                    "        \"hash\": \"1\"\n" +
                    "    },\n" +
                    "    \"Fields\": {\n" +
                    "        \"value\": \"FirstName;" +
                    "MiddleInitial;" +
                    "LastName;" +
                    "Mobile;" +
                    "Gender;" +
                    "CivilStatus;" +
                    "Address2;" +
                    "Address3;" +
                    "Address4;" +
                    "DOB;" +
                    "Occupation;" +
                    "EmailAddress\",\n" +
                    "        \"encrypted\": \"1\",\n" +
                    "        \"hash\": \"1\"\n" +
                    "    },\n" +
                    "    \"Previous\": {\n" +
                    "        \"value\": \"\",\n" +
                    "        \"encrypted\": \"1\",\n" +
                    "        \"hash\": \"1\"\n" +
                    "    },\n" +
                    "    \"New\": {\n" +
                    "        \"value\": \"" + firstName + ";" +
                    middleName + ";" +
                    lastName + ";" +
                    mobileNumber + ";" +
                    _gender + ";" +
                    civilStatus + ";" +
                    ";" +
                    ";" +
                    ";" +
                    compileBirthdayInputs() + ";" +
                    occupation + ";" +
                    emailAddress +
                    "\",\n" +
                    "        \"encrypted\": \"1\",\n" +
                    "        \"hash\": \"1\"\n" +
                    "    },\n" +
                    "    \"EmailAddress\": {\n" +
                    "        \"value\": \"\",\n" +
                    "        \"encrypted\": \"1\",\n" +
                    "        \"hash\": \"1\"\n" +
                    "    }\n" +
                    "}"

            return json
        }

        /**
         * A wrapped exception shows a server error, or the internet problem when offline.
         * Otherwise the body is parsed as JSON, and any parse or cast failure shows the
         * profile-update error. retryRegistration stays false, so a retry repeats only this
         * update.
         */
        override fun onPostExecute(result: HttpClientResponse?) {

            doneLoadingFragment()

            if (result != null && result.responseData is Exception) {
                if (hasInternetConnectivity()) {
                    onFragmentInteractionListener?.onSystemError(
                            "Uh Oh",
                            "We couldn't update your account due to some server error"
                    )
                } else {
                    onInternetProblem()
                }
                return
            }
            try {
                val jsonObject = JSONObject(result!!.responseData as String)
                if (jsonObject.has("MessageText")) {
                    val messageText = jsonObject.getString("MessageText")
                    if (messageText.contains("success", true)) {
                        // On success, the server's message text is handed to the listener along
                        // with this fragment.
                        onFragmentInteractionListener?.onFragmentInteraction(
                                this@UpdateDetailsFragment,
                                messageText
                        )
                    } else {
                        onFragmentInteractionListener
                                ?.onSystemError("Uh Oh", "There was an error updating your profile")
                    }
                } else {
                    onFragmentInteractionListener?.onSystemError(
                            "Uh Oh",
                            "There was an error updating your profile"
                    )
                }
            } catch (e: Exception) {
                onFragmentInteractionListener?.onSystemError(
                        "Uh Oh",
                        "There was an error updating your profile"
                )
            }

        }
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment UpdateDetailsFragment.
         */
        @JvmStatic
        fun newInstance(): UpdateDetailsFragment {
            // Takes no arguments, so it is equivalent to calling the constructor directly.
            return UpdateDetailsFragment()
        }
    }
}
