/*
 * Collects and submits a new member's profile: names, email, mobile, gender, birthday, civil
 * status, occupation, and a chain of province, city and barangay spinners fed from bundled JSON
 * files. A valid first submit sends the email to the sign-in view model. Its reply reaches
 * onResponseReceived, where verifyEmailExists routes it. That reply either stops with an
 * already-registered alert or registers the MemberDetails kept in
 * MainApplication.importantApiResult through the register view model. A successful registration
 * sends a notification email and starts UpdateInfoTask, which posts every form value as an UPDINFO
 * request. retryRegistration decides whether a later submit repeats that chain or sends only the
 * update.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat
import java.util.Calendar

import org.jetbrains.anko.alert
import org.json.JSONObject

import ph.com.telvanix.sm.smac.Converter
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Province
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.register.RegisterViewModel
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.signin.SignInViewModel
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.sm.smac.ui.util.Logger
import ph.com.telvanix.smac.accounts.EmailNotificationSender
import ph.com.telvanix.smac.core.ui.WebContentUtils
import ph.com.telvanix.smac.core.utils.TitleCaseFormatter

/**
 * Form state is shared between the submit handler, the two view model observers, InputListener and
 * UpdateInfoTask. Every view lookup goes through requireView(), which throws when no view exists,
 * so these methods only work while the fragment's view is alive.
 */
class NewMemberProfileFragment : BaseFragment() {

    companion object {
        /**
         * Companion property, so one value is shared by every instance. When true,
         * onActivityCreated calls displayCardInfo, and the city and barangay setups select the
         * member's saved rows as soon as their lists are built.
         */
        var displayMemberData: Boolean = false

        fun newInstance(): NewMemberProfileFragment {
            return NewMemberProfileFragment()
        }
    }

    /**
     * 1 for male, 2 for female. Only the two gender image listeners set it, and it is sent as the
     * Gender value of the update body.
     */
    private var gender = 1
    private var retryUpdateProfile = false
    /**
     * True means the next valid submit starts with the email check and registration.
     * UpdateInfoTask.onPreExecute sets it false, so later submits only resend the update.
     * checkIfRegWasSuccessful and a failed registration reply set it back to true.
     */
    private var retryRegistration = true
    private var selectedProvinceIndex = 0
    /**
     * Routes onResponseReceived. The sign-in observer sets it true just before calling the
     * handler. handleSignInResponse and the submit handler clear it, and the register observer
     * relies on it being false when the registration reply arrives.
     */
    private var verifyEmailExists = false

    private lateinit var signInViewModel: SignInViewModel
    private lateinit var registerViewModel: RegisterViewModel

    /**
     * Taken from MainApplication.importantApiResult with a safe cast, so it is null when that
     * value is missing or of another type. getUpdatePostBody reloads it before building the body.
     */
    private var memberData: MemberDetails? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_newmember_profile, container, false)
    }

    /**
     * Fills the form from MainApplication.importantApiResult. The hard cast throws if that value
     * is not a MemberDetails. Spinner rows are chosen by name or index, so the spinners must
     * already have adapters when this runs.
     */
    private fun displayCardInfo() {
        val memberDetails = MainApplication.importantApiResult as MemberDetails

        requireView().findViewById<EditText>(R.id.first_name)?.setText(memberDetails.name?.firstName)
        requireView().findViewById<EditText>(R.id.middle_name).setText(memberDetails.name?.middleName)
        requireView().findViewById<EditText>(R.id.last_name)?.setText(memberDetails.name?.lastName)

        // The stored email is shown in lower case. The !! throws if the member has no email.
        requireView().findViewById<EditText>(R.id.email_address).setText(memberDetails.email!!.toLowerCase())
        // The country prefix or leading zero is stripped so the field holds only the subscriber
        // digits: "+639991112222" and "09991112222" both become "9991112222".
        var mobile: String = memberDetails.mobileNumber
        if (mobile.startsWith("+63")) {
            mobile = mobile.substring(3)
        } else if (mobile.startsWith("0")) {
            mobile = mobile.substring(1)
        }
        requireView().findViewById<TextView>(R.id.mob).setText(mobile)
        // Registers the gender listeners again with the same behaviour as in onActivityCreated.
        // The performClick at the end of this method relies on them.
        requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setOnClickListener {
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_selected)
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_option)
            gender = 1
        }

        requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setOnClickListener {
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_option)
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_selected)
            gender = 2
        }

        val provinceName = memberDetails.provinceName
        val civilStatus = memberDetails.civilStatus
        val birthday = memberDetails.bday
        val occupation = memberDetails.occupation

        if (provinceName != null) {
            // This selects the province row, so the update body sends it too. Its selection
            // builds the city list, where setupCitySpinner selects the member's city, and
            // setupBrgySpinner then selects the barangay.
            selectByName(requireView().findViewById(R.id.province_spinner), provinceName)
        }

        // civilStatus holds the spinner row index as text, so "2" selects the third row of the
        // civil_status array. Empty or non-numeric values leave the current selection unchanged.
        if (civilStatus != null && civilStatus.isNotEmpty()) {
            try {
                val customIndex = civilStatus.toInt()
                requireView().findViewById<Spinner>(R.id.civil_status_spinner)?.setSelection(customIndex)
            } catch (e: NumberFormatException) {

            }
        }

        // Occupation is matched by row text, ignoring case. An unknown occupation keeps the
        // placeholder, which the submit handler rejects.
        if (occupation != null) {
            selectByName(requireView().findViewById(R.id.occupation_spinner), occupation)
        }

        // The placeholder date is written first, so a missing or unparsable birthday leaves
        // 01-01-1900 in the fields, which the submit handler treats as not entered.
        requireView().findViewById<EditText>(R.id.month_input).setText("01")
        requireView().findViewById<EditText>(R.id.day_of_month_input).setText("01")
        requireView().findViewById<EditText>(R.id.year_input).setText("1900")
        val birthdayDate = Calendar.getInstance()
        if (birthday != null){
            try {
                // The birthday is read as month-day-year. Calendar.MONTH is zero-based, hence the
                // +1, and single digits get a leading zero, so month index 2 becomes "03" and day
                // 7 becomes "07". Any parse error keeps the placeholder.
                val date = SimpleDateFormat("MM-dd-yyyy").parse(birthday)
                birthdayDate.time = date

                var month = (birthdayDate.get(Calendar.MONTH) + 1).toString()
                if(month.length == 1){
                    month = "0$month"
                }
                requireView().findViewById<EditText>(R.id.month_input).setText(month)

                var day = (birthdayDate.get(Calendar.DAY_OF_MONTH)).toString()
                if(day.length == 1){
                    day = "0$day"
                }
                requireView().findViewById<EditText>(R.id.day_of_month_input).setText(day)
                val year = (birthdayDate.get(Calendar.YEAR))
                requireView().findViewById<EditText>(R.id.year_input).setText(year.toString())
            } catch (e: Exception) {}
        }
        // This local shadows the gender field. Any value other than "2", including null, selects
        // male. performClick runs the listener, so the images and the gender field both follow.
        val gender = memberDetails.gender

        if (gender != "2") {
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.performClick()
        } else {
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.performClick()
        }
    }

    /**
     * Shared handler for both view models. verifyEmailExists decides whether data is the
     * email-check reply or the registration reply. Non-String data only ends the loading state. An
     * exception while handling either reply becomes a server error dialog when online, or goes to
     * the internet-problem path when offline.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        if (verifyEmailExists) {
            if (data is String) {
                try {
                    handleSignInResponse(JSONObject(data))
                } catch (e: Exception) {
                    if (hasInternetConnectivity()) {
                        onFragmentInteractionListener?.onSystemError("Uh Oh!", "The server cannot process your request at the moment. It might be down or having some issues. Please try again later.")
                    } else {
                        onInternetProblem()
                    }
                }
            }
        } else {
            if (data is String) {
                try {
                    checkIfRegWasSuccessful(data)
                } catch (e: Exception) {
                    // After a failed registration the flags point the next submit back to the
                    // email check and registration.
                    retryRegistration = true
                    retryUpdateProfile = false
                    if (hasInternetConnectivity()) {
                        onFragmentInteractionListener?.onSystemError("Uh Oh", "We couldn't register your account due to some server error")
                    } else {
                        onInternetProblem()
                    }
                }
            }
        }
    }

    /**
     * Parses the registration reply. A MessageText without "success" is replaced by the GlobalData
     * text for MessageCode, or "Error: <code>". That mapped text is tested for "success" again, so
     * a mapping that contains the word still counts as success. A missing MessageText, or a
     * missing MessageCode when one is needed, ends in an error.
     */
    private fun checkIfRegWasSuccessful(data: String) {
        // Reset first so that any failure below leaves the next submit on the registration path.
        // Only UpdateInfoTask.onPreExecute moves it off that path.
        retryRegistration = true
        retryUpdateProfile = false
        val jsonObject = JSONObject(data)
        if (jsonObject.has("MessageText")) {
            var message = jsonObject.getString("MessageText")
            if (!message.contains("success", true)) {
                val smsCode = jsonObject.getString("MessageCode")
                message = if (GlobalData.hasData(smsCode)) {
                    GlobalData.getData(smsCode) as String
                } else {
                    "Error: $smsCode"
                }
            }
            if (message.contains("success", true)) {
                // On success a notification email goes out and UpdateInfoTask pushes the profile
                // details. That task reads the form again in its onPreExecute.
                val complete = MainApplication.importantApiResult as MemberDetails
                EmailNotificationSender.sendRegistrationNotification(requireContext(),
                        complete.formatEmail(), complete.name.firstName)
                // execute() must be called on the main thread because onPreExecute reads views.
                // This method is only reached from the view model observers.
                UpdateInfoTask().execute()
            } else {
                onFragmentInteractionListener?.onSystemError("Uh Oh", "We couldn't register your account due to some server error")
            }
        } else {
            onFragmentInteractionListener?.onSystemError("Uh Oh", "We couldn't register your account due to some server error")
        }
    }

    /**
     * Clears the error text and drawable on the name, email, other-barangay and spinner error
     * views. It runs before every submit check and on every text change.
     */
    private fun resetError() {
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.first_name_in))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.last_name_in))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.email_address_in))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.other_brgy_input_layout))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.civil_status_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.province_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.city_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.barangay_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.occupation_error))
    }

    /**
     * The order matters. The gender listeners must exist before performClick. The spinners are
     * built before displayCardInfo selects rows in them. displayCardInfo runs last so
     * it overrides the defaults.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Both view models are scoped to this fragment and observed with the view lifecycle owner,
        // so their callbacks stop once the view is destroyed.
        signInViewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
        signInViewModel.response.observe(viewLifecycleOwner, Observer<Any?> {
            // Marks the data as the email-check reply before passing it to the shared handler.
            verifyEmailExists = true
            onResponseReceived(it)
        })

        registerViewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        // The register view model is given the host activity as its context. activity!! throws if
        // the fragment is not attached.
        registerViewModel.context = activity!!
        registerViewModel.response.observe(viewLifecycleOwner, Observer<Any?> {
            onResponseReceived(it)
        })

        // On load
        loadingFragment()

        // Safe cast: a missing or non-MemberDetails result leaves memberData null and takes the
        // branch that defaults to female.
        memberData = MainApplication.importantApiResult as? MemberDetails
        setFiltersForNameFields()
        createBirthdayFieldOnClickListener()

        // Each listener swaps the two gender images and stores 1 or 2 in the gender field.
        requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setOnClickListener {
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_selected)
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_option)
            gender = 1
        }

        requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setOnClickListener {
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_option)
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_selected)
            gender = 2
        }

        if (memberData != null) {
            // The formatter is attached before the text is set, so the card number is also
            // formatted when it is first shown.
            requireView().findViewById<TextView>(R.id._card_number).addTextChangedListener(CardNumberFormatter())
            requireView().findViewById<TextView>(R.id._card_number).text = memberData!!.cardNumber

            requireView().findViewById<EditText>(R.id.email_address).setText(memberData!!.email!!.toLowerCase())

            // The mobile number is shown as stored here. displayCardInfo, when it runs, replaces
            // it with the stripped form.
            requireView().findViewById<TextView>(R.id.mob).text = memberData!!.mobileNumber

            val gender = memberData!!.gender
            if (gender != "2") {
                requireView().findViewById<ImageView>(R.id.imageButtonMale)?.performClick()
            } else {
                requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.performClick()
            }

        } else {
            // With no member data the form starts on female.
            requireView().findViewById<ImageView>(R.id.imageButtonFemale).performClick()
        }
        // Placeholder birthday that the submit handler treats as not entered. displayCardInfo may
        // overwrite it later.
        requireView().findViewById<EditText>(R.id.month_input).setText("01")
        requireView().findViewById<EditText>(R.id.day_of_month_input).setText("01")
        requireView().findViewById<EditText>(R.id.year_input).setText("1900")
        setupCivilStatusSpinner()
        setupOccupationSpinner()
        setupProvincesSpinner()
        setupConsentView()
        // Validates every field and marks each failure. It then either starts the email check (on
        // the first attempt or after a failed registration) or resends only the profile update.
        requireView().findViewById<TextView>(R.id.btn_submit).setOnClickListener {
            resetError()
            var isFormValid = true

            val month = requireView().findViewById<EditText>(R.id.month_input).text.toString()
            val dayOfMonth = requireView().findViewById<EditText>(R.id.day_of_month_input).text.toString()
            val year = requireView().findViewById<EditText>(R.id.year_input).text
            // Built as month-day-year, the same shape as getBirthday and the format
            // displayCardInfo parses.
            val birthday = "$month-$dayOfMonth-$year"

            // Only the placeholder date "01-01-1900" skips the name and email checks and fails the form.
            if (!birthday.equals("01-01-1900", false)) {

                // The name and email checks form an else-if chain, so only the first failure among
                // them shows a message.
                if (!EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.first_name),
                                "First name is required", requireView().findViewById<TextView>(R.id.first_name_in))) {
                    isFormValid = false
                } else if (!EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.last_name),
                                "Last name is required", requireView().findViewById<TextView>(R.id.last_name_in))) {
                    isFormValid = false
                } else if (!EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.email_address),
                                "Email is required", requireView().findViewById<TextView>(R.id.email_address_in))) {
                    isFormValid = false
                } else if (!EditTextValidator.isValidEmail(requireView().findViewById(R.id.email_address),
                                "Enter a valid email", requireView().findViewById<TextView>(R.id.email_address_in))) {
                    isFormValid = false
                }
            } else {
                isFormValid = false
            }

            // Fewer than 8 characters means a part is missing or short. A complete MM-DD-YYYY
            // value has 10 characters, while "1-1-19" has 6 and fails.
            if (birthday.length < 8) {
                isFormValid = false
                setErrorMessageAndDefaultDrawable("Birthday is required", requireView().findViewById(R.id.birthday_error))
            }

            // The free-text barangay is required only while it is shown, which happens when the
            // Other row is selected.
            val isValidOtherBrgyInput = if (requireView().findViewById<TextInputEditText>(R.id.other_brgy_input).visibility == View.VISIBLE) {
                EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.other_brgy_input),
                        "Barangay is required", requireView().findViewById<TextView>(R.id.other_brgy_input_layout))
            } else true

            isFormValid = isFormValid && isValidOtherBrgyInput

            // ArrayAdapter shows each item's toString, so a placeholder is detected by its text.
            // The cast relies on simple_list_item_1 rows being TextViews.
            val provinceSpinnerText = ((requireView().findViewById<Spinner>(R.id.province_spinner)?.selectedView) as TextView).text

            if (provinceSpinnerText.contains("Province/Region")) {
                isFormValid = false
                setErrorMessageAndDefaultDrawable("Province is required", requireView().findViewById(R.id.province_error))
            }

            val citySpinnerText = ((requireView().findViewById<Spinner>(R.id.city_spinner)?.selectedView) as TextView).text

            if (citySpinnerText.contains("City/Municipality")) {
                isFormValid = false
                requireView().findViewById<TextView>(R.id.city_error).text = "City is required"
            }

            val barangaySpinnerText = ((requireView().findViewById<Spinner>(R.id.brgy_spinner)?.selectedView) as TextView).text

            if (barangaySpinnerText.contains("Barangay/District")) {
                isFormValid = false
                setErrorMessageAndDefaultDrawable("Barangay is required", requireView().findViewById(R.id.barangay_error))
            }

            val civilStatusText = ((requireView().findViewById<Spinner>(R.id.civil_status_spinner)?.selectedView) as TextView).text

            // Civil status and occupation placeholders are recognised by a leading "Select", in
            // any case.
            if (civilStatusText.startsWith("Select", true)) {
                isFormValid = false
                setErrorMessageAndDefaultDrawable("Civil status is required", requireView().findViewById(R.id.civil_status_error))
            }

            val occupationText = ((requireView().findViewById<Spinner>(R.id.occupation_spinner)?.selectedView) as TextView).text

            if (occupationText.startsWith("Select", true)) {
                isFormValid = false
                setErrorMessageAndDefaultDrawable("Occupation is required", requireView().findViewById(R.id.occupation_error))
            }

            if (isFormValid) {
                loadingFragment()

                // Only the email is passed, with an empty second argument. The answer reaches
                // handleSignInResponse through the sign-in observer.
                if (retryRegistration) {
                    verifyEmailExists = false
                    signInViewModel.execute<Any>(requireView().findViewById<EditText>(R.id.email_address).text.toString(), "")
                } else {
                    UpdateInfoTask().execute()
                }
            } else if (birthday.equals("01-01-1900", false)) {
                EditTextValidator.setErrorMessageAndDefaultDrawable("Birthday is required", requireView().findViewById(R.id.birthday_error))
            }
        }

        // One shared watcher on the seven text fields recomputes whether submit is enabled after
        // each edit.
        val listener = InputListener()
        requireView().findViewById<EditText>(R.id.email_address)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.first_name)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.last_name)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.middle_name)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.month_input)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.day_of_month_input)?.addTextChangedListener(listener)
        requireView().findViewById<EditText>(R.id.year_input)?.addTextChangedListener(listener)

        requireView().findViewById<ImageView>(R.id.pick_date_time)?.setOnClickListener {
            // Fills the birthday fields from a date picker
            val calendar = Calendar.getInstance()
            // The picker starts on today. Its month is zero-based, so pickedMonth 0 is written as
            // "01", and days are zero-padded. Setting the three fields also fires InputListener.
            DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                requireView().findViewById<EditText>(R.id.month_input).setText(String.format("%02d", pickedMonth + 1))
                requireView().findViewById<EditText>(R.id.day_of_month_input).setText(String.format("%02d", pickedDay))
                requireView().findViewById<EditText>(R.id.year_input).setText(pickedYear.toString())
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        // This must come after the spinner setup because it selects rows in their lists.
        if(displayMemberData){
            displayCardInfo()
        }

        // Ends the loading state started before the setup. Spinner setup errors are only logged
        // and do not stop it.
        doneLoadingFragment()
    }

    /**
     * Shows the success_dialog layout with message as its body. The dismiss listener reads
     * alertDialog only when clicked, by which time create() has assigned it, so it closes this
     * dialog.
     */
    fun alert(message: String){
        var alertDialog: AlertDialog? = null

        val builder = AlertDialog.Builder(activity!!)

        val customView = layoutInflater.inflate(R.layout.success_dialog, null)


        customView.findViewById<TextView>(R.id.dismiss_button).setOnClickListener {
            alertDialog?.dismiss()
        }

        customView.findViewById<TextView>(R.id.alert_body).text = message

        builder.setView(customView)

        alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Tapping any of the three birthday fields clicks pick_date_time, whose listener opens the
     * date picker. That listener is set later in onActivityCreated, but it only has to exist by
     * the time of the tap.
     */
    private fun createBirthdayFieldOnClickListener() {
        requireView().findViewById<EditText>(R.id.month_input).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.pick_date_time).performClick()
        }
        requireView().findViewById<EditText>(R.id.day_of_month_input).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.pick_date_time).performClick()
        }
        requireView().findViewById<EditText>(R.id.year_input).setOnClickListener {
            requireView().findViewById<ImageView>(R.id.pick_date_time).performClick()
        }

    }

    /**
     * Whole years between the given date and now. birthMonth goes straight into Calendar.MONTH, so
     * it is zero-based. The year difference drops by one while this year's birthday is still
     * ahead: with birth month 5 day 10 and today month 5 day 9, it is one less than the year
     * difference, and on day 10 it is not.
     */
    fun calculateAge(birthMonth: Int, birthDay: Int, birthYear: Int): Int {
        val dob = Calendar.getInstance()
        // clear() removes the current time of day and other fields, so only the given year, month
        // and day are set.
        dob.clear()
        dob.set(Calendar.YEAR, birthYear)
        dob.set(Calendar.MONTH, birthMonth)
        dob.set(Calendar.DAY_OF_MONTH, birthDay)

        val today = Calendar.getInstance()

        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)

        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH) ||
                (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH) &&
                        today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--
        }

        return age
    }

    /**
     * Attaches TitleCaseFormatter to each name field that exists in the layout, skipping any that
     * findViewById does not return.
     */
    private fun setFiltersForNameFields() {
        if (requireView().findViewById<EditText>(R.id.first_name) != null) {
            TitleCaseFormatter.attachTo(requireView().findViewById<EditText>(R.id.first_name))
        }

        if (requireView().findViewById<EditText>(R.id.last_name) != null) {
            TitleCaseFormatter.attachTo(requireView().findViewById<EditText>(R.id.last_name))
        }

        if (requireView().findViewById<EditText>(R.id.middle_name) != null) {
            TitleCaseFormatter.attachTo(requireView().findViewById<EditText>(R.id.middle_name))
        }
    }

    /**
     * Rows come from the civil_status string array. The selected row index is what
     * getUpdatePostBody sends and what displayCardInfo restores.
     */
    private fun setupCivilStatusSpinner() {
        try {
            val array = resources.getStringArray(R.array.civil_status)
            val civilStatusAdapter = object : ArrayAdapter<String>(requireContext(),
                    android.R.layout.simple_list_item_1, array) {
                // The first entry is only a placeholder
                override fun isEnabled(position: Int): Boolean = position != 0
            }
            requireView().findViewById<Spinner>(R.id.civil_status_spinner).adapter = civilStatusAdapter
            requireView().findViewById<Spinner>(R.id.civil_status_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.civil_status_error))
                }

                override fun onNothingSelected(adapter: AdapterView<*>?) {}
            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message!!)
        }
    }

    /**
     * Occupation rows come from the occupations string array. The selected row's text is sent as
     * the Occupation value.
     */
    private fun setupOccupationSpinner() {
        try {
            val array = resources.getStringArray(R.array.occupations)
            val occupationAdapter = object : ArrayAdapter<String>(requireContext(),
                    android.R.layout.simple_list_item_1, array) {
                // The first entry is only a placeholder
                override fun isEnabled(position: Int): Boolean = position != 0
            }
            requireView().findViewById<Spinner>(R.id.occupation_spinner).adapter = occupationAdapter
            requireView().findViewById<Spinner>(R.id.occupation_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.occupation_error))
                }

                override fun onNothingSelected(adapter: AdapterView<*>?) {}
            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message!!)
        }
    }

    /**
     * Province list from the bundled provinces.json, with a placeholder coded -1 at index 0. Each
     * selection, including the initial one the Spinner reports after layout, rebuilds the city
     * list for that row's code, so the cities always follow the province.
     */
    private fun setupProvincesSpinner() {
        try {
            val provinceData = Converter.readText(MainApplication.applicationContext(), "provinces.json")!!
            val provinces = ArrayList<Province>()
            provinces.add(Province("-1", "Province/Region", "sp"))
            provinces.addAll(Province.makeList(provinceData))
            val locationAdapter = object : ArrayAdapter<Province>(requireContext(),
                    android.R.layout.simple_list_item_1, provinces) {
                // The first entry is only a placeholder
                override fun isEnabled(position: Int): Boolean = position != 0
            }
            requireView().findViewById<Spinner>(R.id.province_spinner).adapter = locationAdapter
            requireView().findViewById<Spinner>(R.id.province_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val province = parent?.adapter?.getItem(position) as Province
                    setupCitySpinner(province.code)
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.province_error))
                }

                override fun onNothingSelected(adapter: AdapterView<*>?) {

                }
            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message)
        }
    }

    /**
     * cities.json is read and parsed again on every province change. Cities are matched to the
     * province case-insensitively by parentCode. Setting a new adapter puts the city spinner back
     * on its placeholder, or on the member's city while displayMemberData is set, which in turn
     * rebuilds the barangay list.
     */
    private fun setupCitySpinner(provinceCode: String) {
        try {
            val cityData = Converter.readText(MainApplication.applicationContext(), "cities.json")!!
            val cities = Province.makeList(cityData)
            val filteredCities = ArrayList<Province>()
            filteredCities.add(Province("-1", "City/Municipality", "sc"))
            cities.filterTo(filteredCities) { provinceCode.equals(it.parentCode, true) }
            val cityAdapter = object : ArrayAdapter<Province>(requireContext(),
                    android.R.layout.simple_list_item_1, filteredCities) {
                // The first entry is only a placeholder
                override fun isEnabled(position: Int): Boolean = position != 0
            }
            requireView().findViewById<Spinner>(R.id.city_spinner).adapter = cityAdapter
            // With displayMemberData set, the member's city is chosen right after the adapter
            // replaces the list. A name that is not found keeps the placeholder.
            if (displayMemberData) selectByName(requireView().findViewById(R.id.city_spinner), memberData?.cityName)
            requireView().findViewById<Spinner>(R.id.city_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val city = (parent?.adapter?.getItem(position) as Province)
                    // Each city choice rebuilds the barangay list for that city's code, which also
                    // resets the barangay selection.
                    setupBrgySpinner(city.code)
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.city_error))
                }

                override fun onNothingSelected(adapter: AdapterView<*>?) {

                }
            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message)
        }
    }

    /**
     * Barangays for cityCode from barangays.json, with a placeholder first and an Other row last.
     * Other's code is the list size before it is added, so it equals its own position: the
     * placeholder plus 5 matches gives code "6" at position 6.
     */
    private fun setupBrgySpinner(cityCode: String) {
        try {
            val brgyData = Converter.readText(MainApplication.applicationContext(), "barangays.json")!!
            val barangays = Province.makeList(brgyData)
            val filteredBrgy = ArrayList<Province>()
            filteredBrgy.add(Province("-1", "Barangay/District", "sb"))
            barangays.filterTo(filteredBrgy) { cityCode.equals(it.parentCode, true) }
            filteredBrgy.add(Province("${filteredBrgy.size}", "Other", "other"))
            val brgyAdapter = object : ArrayAdapter<Province>(requireContext(),
                    android.R.layout.simple_list_item_1, filteredBrgy) {
                // The first entry is only a placeholder
                override fun isEnabled(position: Int): Boolean = position != 0
            }
            requireView().findViewById<Spinner>(R.id.brgy_spinner).adapter = brgyAdapter
            // With displayMemberData set, the member's barangay row is chosen as soon as the list
            // exists.
            if (displayMemberData) selectByName(requireView().findViewById(R.id.brgy_spinner), memberData?.brgyName)
            requireView().findViewById<Spinner>(R.id.brgy_spinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val province = parent?.adapter?.getItem(position) as Province
                    // The Other row, or any row named "other" in any case, shows the free-text
                    // field, which getUpdatePostBody then sends instead of the spinner value. Any
                    // other row hides it again.
                    if ("other".equals(province.name, true)) {
                        requireView().findViewById<TextInputEditText>(R.id.other_brgy_input)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.other_brgy_input)?.visibility = View.GONE
                    }
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.barangay_error))
                }

                override fun onNothingSelected(adapter: AdapterView<*>?) {

                }
            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message)
        }
    }

    /**
     * Selects the first row whose text is name, ignoring case. A name not in the list leaves the
     * selection unchanged.
     */
    private fun selectByName(spinner: Spinner, name: String?) {
        val adapter = spinner.adapter ?: return
        val position = (0 until adapter.count).firstOrNull { adapter.getItem(it).toString().equals(name, true) }
        if (position != null) spinner.setSelection(position)
    }

    private fun setupConsentView() {
        WebContentUtils.setupConsentView(requireView().findViewById<TextView>(R.id.consent), R.string.action_finish)
    }

    /**
     * Same month-day-year string the submit handler checks. It becomes the DOB value of the update
     * body.
     */
    private fun getBirthday(): String {
        val year = requireView().findViewById<EditText>(R.id.year_input).text.toString()
        val month = requireView().findViewById<EditText>(R.id.month_input).text.toString()
        val dayOfMonth = requireView().findViewById<EditText>(R.id.day_of_month_input).text.toString()
        return "$month-$dayOfMonth-$year"
    }

    /**
     * Builds the UPDINFO request. Twelve values are joined with ";" in the same order as the
     * Fields list: first, middle and last name, mobile, gender, civil status row index, barangay
     * (the free text when Other is shown), city, province, birthday, occupation and email.
     */
    private fun getUpdatePostBody(): String {
        // Re-read so that the card number and the name updates use the current shared
        // MemberDetails.
        memberData = MainApplication.importantApiResult as? MemberDetails
        val firstName = if (requireView().findViewById<EditText>(R.id.first_name) == null) {
            ""
        } else
            requireView().findViewById<EditText>(R.id.first_name).text.toString()
        val lastName = requireView().findViewById<EditText>(R.id.last_name)?.text.toString()
        val middleName = requireView().findViewById<EditText>(R.id.middle_name)?.text.toString()
        // Writes the edited names back into memberData. When the cast succeeds, this is the same
        // object as MainApplication.importantApiResult, so the shared details change too.
        memberData?.name?.firstName = firstName
        memberData?.name?.middleName = middleName
        memberData?.name?.lastName = lastName
        // Gender is 1 or 2, and civil status is the selected row index, so the placeholder row
        // would send 0. City, province and occupation are the selected rows' toString values.
        val newValue = "$firstName;$middleName;$lastName;${requireView().findViewById<TextView>(R.id.mob).text.toString()};$gender;${requireView().findViewById<Spinner>(R.id.civil_status_spinner).selectedItemPosition};${if(requireView().findViewById<TextInputEditText>(R.id.other_brgy_input).visibility == View.VISIBLE) requireView().findViewById<TextInputEditText>(R.id.other_brgy_input).text.toString() else requireView().findViewById<Spinner>(R.id.brgy_spinner)?.selectedItem.toString()};${requireView().findViewById<Spinner>(R.id.city_spinner)?.selectedItem.toString()};${requireView().findViewById<Spinner>(R.id.province_spinner)?.selectedItem.toString()};${getBirthday()};${requireView().findViewById<Spinner>(R.id.occupation_spinner)?.selectedItem?.toString()};${requireView().findViewById<EditText>(R.id.email_address).text.toString()}"
        // JSONObject.quote escapes and wraps the New value, so quotes or backslashes typed by the
        // user keep the JSON valid. The remaining values are fixed text or come from memberData.
        return """{
    "RequestFormat": {
        "value": "MPDRequest",
        "encrypted": "0",
        "hash": "0"
    },
    "FunctionCode": {
        "value": "UPDINFO",
        "encrypted": "0",
        "hash": "1"
    },
    "ReferenceNo": {
        "value": "1",
        "encrypted": "0",
        "hash": "1"
    },
    "SourceSystem": {
        "value": "MOBILE APPS",
        "encrypted": "0",
        "hash": "1"
    },
    "CardNumber": {
        "value": "${memberData?.cardNumber}",
        "encrypted": "1",
        "hash": "1"
    },
    "Fields": {
        "value": "FirstName;MiddleInitial;LastName;Mobile;Gender;CivilStatus;Address2;Address3;Address4;DOB;Occupation;EmailAddress",
        "encrypted": "1",
        "hash": "1"
    },
    "Previous": {
        "value": "",
        "encrypted": "1",
        "hash": "1"
    },
    "New": {
        "value": ${JSONObject.quote(newValue)},
        "encrypted": "1",
        "hash": "1"
    },
    "EmailAddress": {
        "value": "",
        "encrypted": "1",
        "hash": "1"
    }
}"""
    }

    /**
     * Only MessageCode SMACAPI-2004 lets registration go ahead. Any other code shows the
     * already-registered alert. A missing MessageCode throws, and onResponseReceived turns that
     * into a server error.
     */
    private fun handleSignInResponse(json: JSONObject) {
        if (json.getString("MessageCode") == "SMACAPI-2004") {
            // Cleared so the registration reply that follows is routed to checkIfRegWasSuccessful.
            verifyEmailExists = false
            val memberDetails = MainApplication.importantApiResult as MemberDetails

            // The typed first name goes into memberData. If the field is missing from the layout,
            // the stored first name is kept.
            memberData?.name?.firstName = if (requireView().findViewById<EditText>(R.id.first_name) == null) {
                memberDetails.name.firstName
            } else
                requireView().findViewById<EditText>(R.id.first_name).text.toString()
            // The typed email replaces the stored one before register, so the address that was
            // just checked is the one registered.
            memberDetails.email = requireView().findViewById<EditText>(R.id.email_address)?.text.toString()
            registerViewModel.register(memberDetails)
        } else {
            activity?.alert {
                message = "This email address is already registered."
                positiveButton("OK") { }
            }?.show()
        }
    }

    /**
     * Runs after each edit of the seven text fields. Unlike submit, it checks only the names, the
     * email, the birthday length and the Other text. The checks are joined with &&, so those after
     * the first failure are skipped, and submit's enabled state is set to the result. resetError
     * clears every error on each keystroke.
     */
    private inner class InputListener : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            resetError()
            val month = requireView().findViewById<EditText>(R.id.month_input).text.toString()
            val dayOfMonth = requireView().findViewById<EditText>(R.id.day_of_month_input).text.toString()
            val year = requireView().findViewById<EditText>(R.id.year_input).text
            val birthday = "$month-$dayOfMonth-$year"
            var isFormValid = EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.first_name),
                    "First name is required", requireView().findViewById<TextView>(R.id.first_name_in))
                    && EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.last_name),
                    "Last name is required", requireView().findViewById<TextView>(R.id.last_name_in))
                    && EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.email_address),
                    "Email is required", requireView().findViewById<TextView>(R.id.email_address_in))
                    && EditTextValidator.isValidEmail(requireView().findViewById(R.id.email_address),
                    "Enter a valid email", requireView().findViewById<TextView>(R.id.email_address_in))

            if (birthday.length < 8) {
                isFormValid = false
                EditTextValidator.setErrorMessageAndDefaultDrawable("Birthday is required", requireView().findViewById(R.id.birthday_error))
            }

            isFormValid = isFormValid && if (requireView().findViewById<TextInputEditText>(R.id.other_brgy_input).visibility == View.VISIBLE) {
                EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.other_brgy_input),
                        "Barangay is required", requireView().findViewById<TextView>(R.id.other_brgy_input_layout))
            } else {
                true
            }

            // Spinner choices and the placeholder date do not affect this result. The submit
            // handler checks them separately.
            requireView().findViewById<TextView>(R.id.btn_submit)?.isEnabled = isFormValid
        }

        override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }
    }

    /**
     * Posts the profile update off the main thread. The flags flip in onPreExecute so a later
     * submit skips registration. The body is built there because it reads views, which
     * doInBackground must not touch.
     */
    private inner class UpdateInfoTask : AsyncTask<Any, Void, HttpClientResponse?>() {
        private var postBody = ""

        override fun onPreExecute() {
            retryRegistration = false
            retryUpdateProfile = true
            postBody = getUpdatePostBody()
            loadingFragment()
        }

        /**
         * Exceptions are never thrown on to onPostExecute. They are stored as responseData in a
         * fresh HttpClientResponse so onPostExecute can tell them apart from replies.
         */
        override fun doInBackground(vararg obj: Any?): HttpClientResponse? {
            val endpoint = MainApplication.getEndpoint().toString()
            val response = HttpClientResponse()
            return try {
                HttpClientHelper.doPost(
                        "$endpoint//v1/loyalty/form",
                        postBody,
                        "application/x-www-form-urlencoded"
                )
            } catch (e: Exception) {
                response.responseData = e
                response
            }
        }

        override fun onPostExecute(httpClientResponse: HttpClientResponse?) {
            doneLoadingFragment()
            // A stored exception shows the update error when online, and otherwise goes to the
            // internet-problem path.
            if (httpClientResponse?.responseData is Exception) {
                if (hasInternetConnectivity())
                    onFragmentInteractionListener?.onSystemError("Uh Oh", "There was an error updating your profile")
                else
                    onInternetProblem()
            } else {
                try {
                    // A null response or non-String responseData fails this cast and ends in the
                    // catch below. Only a MessageText containing "success" passes the response on
                    // to the listener.
                    val jsonObject = JSONObject(httpClientResponse?.responseData as String)
                    if (jsonObject.has("MessageText")) {
                        if (jsonObject.getString("MessageText").contains("success", true)) {
                            onFragmentInteractionListener?.onFragmentInteraction(this@NewMemberProfileFragment, httpClientResponse)
                        } else {
                            onFragmentInteractionListener?.onSystemError("Uh Oh", "We couldn't update your profile.")
                        }
                    } else {
                        onFragmentInteractionListener?.onSystemError("Uh Oh", "There was an error updating your profile")
                    }
                } catch (e: Exception) {
                    onFragmentInteractionListener?.onSystemError("Uh Oh", "There was an error updating your profile")
                }

            }
        }
    }

}
