/*
 * Lets a signed-in member review and edit the profile tied to the selected membership card, then
 * send the changes to the server. onActivityCreated loads the address tables from bundled JSON
 * assets and wires the spinners and the submit button. displaySelectedCardInfo then asks
 * RegisterViewModel for the member data of the card held in GlobalData, and the view model's
 * response calls displayCardInfo, which fills the form and locks it through checkAllowedUpdate
 * when the card may not be edited. Submitting validates every field and opens
 * TransactionCheckpointActivity; only an OK result from it starts UpdateInfoTask, which posts the
 * body built by getUpdatePostBody and shows the outcome. GlobalData carries the shared state
 * across these steps: the card list, the selected card and message texts keyed by server codes.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

import kotlinx.android.synthetic.main.fragment_update_profile.*

import org.jetbrains.anko.alert
import org.json.JSONObject

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Province
import ph.com.telvanix.sm.smac.Converter
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.activities.ContactUsActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.main.MainViewModel
import ph.com.telvanix.sm.smac.ui.register.RegisterViewModel
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.sm.smac.ui.util.Logger
import ph.com.telvanix.smac.accounts.EmailNotificationSender
import ph.com.telvanix.smac.accounts.ui.security.TransactionCheckpointActivity
import ph.com.telvanix.smac.core.ui.WebContentUtils
import ph.com.telvanix.smac.core.utils.UiUtils

class UpdateProfileFragment : BaseFragment() {
    /**
     * Gender code sent to the server: 1 for male, 2 for female. The gender buttons set it, and it
     * stays 1 until displayCardInfo clicks one of them.
     */
    private var gender = 1
    /**
     * Member record taken from MainApplication.importantApiResult in displayCardInfo; it is null
     * until the first member lookup has answered.
     */
    private var smacAccount: MemberDetails? = null
    private lateinit var viewModel: RegisterViewModel
    /**
     * Province entries for the province spinner, with a placeholder labelled "Province/Region" at
     * index 0. The adapter disables that index, so it can only show the unset state.
     */
    private var provinceList = ArrayList<Province>()
    /**
     * Every city from the assets; setupCitySpinner copies out only those whose parentCode matches
     * the chosen province. It stays null until onActivityCreated fills it, so the city and
     * barangay spinners must not be built earlier.
     */
    private var cityList: ArrayList<Province>? = null
    private var barangayList: ArrayList<Province>? = null
    /**
     * Card whose profile is shown, read from GlobalData under "loaded_card_key". That key holds
     * one card, unlike "loaded_cards_key", which holds the whole list.
     */
    private var card: Card? = null
    private var mainViewModel: MainViewModel? = null
    /**
     * One listener shared by the three birthday fields and the calendar icon.
     * toggleBirthdayFieldUpdateAction attaches it only when edits are allowed and no birthday is
     * known.
     */
    private val datePickerListener = DatePickerClickListener(this)
    companion object {
        fun newInstance() = UpdateProfileFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_profile, container, false)
    }

    /**
     * ImageViews keyed by card number. displayCardInfo looks up the current card's entry for the
     * delayed avatar runnables, and a missing key yields null. setupCardList empties it before
     * building each new adapter.
     */
    val genderCardAvatarMapping = HashMap<String, ImageView>()

    /**
     * Fills the card picker from the card list cached in GlobalData; nothing happens when no list
     * is cached yet.
     */
    private fun setupCardList() {
        if (GlobalData.hasData("loaded_cards_key")){
            genderCardAvatarMapping.clear()
            val list = GlobalData.getData("loaded_cards_key") as CardList
            val adapter = CardListAdapter(this, list, activity!!, android.R.layout.simple_list_item_1, list.toArrayList())
            account_card_spinner.adapter = adapter
            // With one card or none there is nothing to choose, so the picker loses its background
            // and stops responding to taps.
            if (adapter.count <= 1){
                account_card_spinner.background = null
                account_card_spinner.isEnabled = false
            }
        }
    }

    /**
     * Fetches the member's cards, but only when GlobalData holds the logged-in user as a String;
     * any other value, or none, skips the request.
     */
    private fun fetchAcc(){
        val user = GlobalData.getData("users_logged_in")
        if (user is String){
            loadingFragment()
            // The MainViewModel and its observer are created only once, so repeated calls issue a
            // new "get_acc" request without stacking extra observers.
            if (mainViewModel == null) {
                mainViewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
                mainViewModel!!.context = activity!!
                mainViewModel!!.response.observe(this, Observer {
                    // Only a CardList response is acted on: it is cached under "loaded_cards_key",
                    // the picker is rebuilt and the selected card's details are requested again.
                    if (it is CardList){
                        GlobalData.addData("loaded_cards_key", it)
                        setupCardList()
                        displaySelectedCardInfo()
                    }
                })
            }
            // Runs on every call, including the first, and only after the observer is in place, so
            // the answer is not missed.
            mainViewModel!!.execute<Any>("get_acc", user.toString())
        }
    }

    /**
     * Builds the form once the view exists. The address data comes first because
     * setupProvincesSpinner and the spinner listeners read the lists it fills. The view model,
     * spinners and listeners follow, and the lookup for the selected card comes last.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val provincesJson = Converter.readText(MainApplication.applicationContext(),"provinces.json")
        // The placeholder is added before the asset entries so it stays at index 0, which the
        // province adapter disables and the submit check recognizes by its text.
        this.provinceList.add(Province("-1", "Province/Region", "sp"))
        this.provinceList.addAll(Province.makeList(provincesJson))

        val citiesJson = Converter.readText(MainApplication.applicationContext(),"cities.json")
        this.cityList = Province.makeList(citiesJson)

        val barangayJson = Converter.readText(MainApplication.applicationContext(),"barangays.json")
        this.barangayList = Province.makeList(barangayJson)
        
        viewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        viewModel.context = activity!!
        // The emitted value is ignored and the result is read from
        // MainApplication.importantApiResult instead. A null there is reported as a server error
        // rather than filling the form.
        viewModel.response.observe(viewLifecycleOwner, Observer {
            if (MainApplication.importantApiResult == null) {
                onFragmentInteractionListener?.onSystemError("Uh Oh", "Server error. Member data not found.")
            } else {
                displayCardInfo()
            }
        })
        // The card picker reads only the cached list, so it stays empty until a list has been
        // stored under "loaded_cards_key".
        setupCardList()
        setupProvincesSpinner()
        setupCivilStatusSpinner()
        setupOccupationSpinner()
        setupConsentView()

        // Every check below runs even after an earlier one fails, so all error messages appear at
        // once; canGoNext only ever moves from true to false.
        btn_submit.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                resetError()
                // The email format check runs only when the blank check passes, because && stops
                // at the first false.
                var canGoNext = EditTextValidator.isInputNotBlank(email_address, "Email Address is required.",email_address_in) && EditTextValidator.isValidEmail(email_address,"Oops! Please enter a valid email address.", email_address_in)
                // validMobile is false both for an empty field and for a malformed one; the two
                // branches differ only in the message shown.
                val validMobile = EditTextValidator.isValidMobile(mob,null)
                if(mob.text.isNullOrEmpty()){
                    setErrorMessageAndDefaultDrawable("Mobile Number is required.", mobile_input_error)
                }
                else if(!validMobile)
                {
                    setErrorMessageAndDefaultDrawable("Enter a valid mobile number.", mobile_input_error)
                }
                if(!validMobile){
                    canGoNext = false
                }
               if(EditTextValidator.isInputNotBlank(first_name, "First name is required.",first_name_in) == false){
                   canGoNext = false
               }
                // The free-text barangay field counts only while it is visible, which happens when
                // "Others" is picked in the barangay spinner.
                if(other_brgy_input.visibility == View.VISIBLE){
                    if(EditTextValidator.isInputNotBlank(other_brgy_input, "Barangay is required",other_brgy_input_layout) == false){
                        canGoNext = false
                    }
                }
                // The address spinners are checked by the text of the item they show. The
                // placeholders at index 0 carry these labels, so a match means no real choice was
                // made.
                val cityText = (requireView().findViewById<Spinner>(R.id.province_spinner).selectedView as TextView).text
                if (cityText.contains("Province/Region")){
                    setErrorMessageAndDefaultDrawable("Province is required", requireView().findViewById<TextView>(R.id.province_error))
                    canGoNext = false
                }
                val provText = (requireView().findViewById<Spinner>(R.id.city_spinner).selectedView as TextView).text
                if (provText.contains("City/Municipality")){
                    setErrorMessageAndDefaultDrawable("City is required", requireView().findViewById<TextView>(R.id.city_error))
                    canGoNext = false
                }
                val brgyText = (requireView().findViewById<Spinner>(R.id.brgy_spinner).selectedView as TextView).text
                if (brgyText.contains("Barangay/District")){
                    setErrorMessageAndDefaultDrawable("Barangay is required", requireView().findViewById<TextView>(R.id.barangay_error))
                    canGoNext = false
                }
                // Occupation placeholders are recognized by a leading "Select" or "Choose", in any
                // letter case.
                val occText = (requireView().findViewById<Spinner>(R.id.occupation_spinner).selectedView as TextView).text.toString()
                if (occText.startsWith("Select", true) || occText.startsWith("Choose", true)){
                    setErrorMessageAndDefaultDrawable("Occupation is required", requireView().findViewById<TextView>(R.id.occupation_error))
                    canGoNext = false
                }
                // Passing validation saves nothing yet. The update is posted only after
                // TransactionCheckpointActivity returns RESULT_OK for request code 12 in
                // onActivityResult.
                if(canGoNext){
                    val intent = Intent(v.context, TransactionCheckpointActivity::class.java)
                    // The scale-up animation starts from the tapped button.
                    startActivityForResult(intent, 12, UiUtils.makeScaleUpAnimation(v))
                }
            }
        })
        val upButton = requireView().findViewById<ImageView>(R.id.up_button)
        upButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })

        // Choosing a province rebuilds the city list for that province's code, and choosing a city
        // rebuilds the barangay list, so each level offers only entries under its parent.
        requireView().findViewById<Spinner>(R.id.province_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    resetError()
                    // All three address adapters hold Province objects, so the cast holds for
                    // placeholders and real entries alike.
                    val province = parent?.adapter?.getItem(position) as Province
                    setupCitySpinner(province.code)
                }
            }

        requireView().findViewById<Spinner>(R.id.city_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    resetError()
                    val city = parent?.adapter?.getItem(position) as Province
                    setupBrgySpinner(city.code)
                }
            }

        requireView().findViewById<Spinner>(R.id.brgy_spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {
                }

                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    resetError()
                    val brgy = parent?.adapter?.getItem(position) as Province
                    // The "Others" entry added by setupBrgySpinner carries "other", matched here
                    // ignoring case. Picking it reveals the free-text field; any other pick hides
                    // the field again.
                    if(brgy.code.equals("other", true)){
                        requireView().findViewById<EditText>(R.id.other_brgy_input)?.visibility = View.VISIBLE
                    }
                    else{
                        requireView().findViewById<EditText>(R.id.other_brgy_input)?.visibility = View.GONE
                    }
                }
            }

        // Runs last so the form is fully wired before member data can arrive and fill it.
        displaySelectedCardInfo()
    }

    /**
     * Clears every error message the submit check can set, so a new check or a new selection
     * starts from a clean form.
     */
    private fun resetError(){
        requireView().findViewById<TextInputLayout>(R.id.first_name_in).error = null
        requireView().findViewById<TextInputLayout>(R.id.first_name_in).isErrorEnabled = false
        requireView().findViewById<TextView>(R.id.email_address_in).error = null
        requireView().findViewById<TextView>(R.id.mobile_input_error)?.text = ""
        requireView().findViewById<TextView>(R.id.other_brgy_input_layout).error = null
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById<TextView>(R.id.civil_status_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById<TextView>(R.id.province_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById<TextView>(R.id.city_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById<TextView>(R.id.barangay_error))
        setErrorMessageAndDefaultDrawable(null, requireView().findViewById<TextView>(R.id.occupation_error))
    }

    /**
     * Shows the loading state and requests member data for the card cached under
     * "loaded_card_key"; the response observer fills the form later. When no card is cached, only
     * the errors are cleared.
     */
    private fun displaySelectedCardInfo(){
        resetError()
        if (GlobalData.hasData("loaded_card_key")){
            loadingFragment()
            card = GlobalData.getData("loaded_card_key") as Card
            viewModel.getMemberData(card!!.number)
        }
    }

    /**
     * Decides whether the current card's profile may be edited and, when it may not, shows why.
     * The submit button is enabled first, and each rule below may then disable it. Later rules
     * overwrite the messages of earlier ones.
     */
    private fun checkAllowedUpdate():Boolean{
        requireView().findViewById<TextView>(R.id.btn_submit)?.isEnabled = true
        // Adds " Prestige" to the card name in the headlines when the card is flagged as prestige.
        val prestigeSubtext = if (this.card!!.isPrestige) " Prestige" else ""
        // Status 1 keeps the form editable, 2 shows the expired message, and every other value
        // shows the blocked message.
        when(this.card!!.status){
            1->{
                requireView().findViewById<LinearLayout>(R.id.error_with_card_layout).visibility = View.GONE
            }
            2->{
                requireView().findViewById<TextView>(R.id.btn_submit).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.error_with_card_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.headline_err).text = "Oops! This SMAC${prestigeSubtext} is expired."
                requireView().findViewById<TextView>(R.id.sub_headline_err).text = "Renew your membership first to make any changes with your profile."
            }
            else ->{
                requireView().findViewById<TextView>(R.id.btn_submit).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.error_with_card_layout).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.headline_err).text = "Oops! This SMAC${prestigeSubtext} is blocked."
                requireView().findViewById<TextView>(R.id.sub_headline_err).text = "Request for card replacement at any SM store branch's customer service counter to make changes to your profile."
            }
        }

        // Cards with this number prefix are refused whatever their status, with a message pointing
        // to the bank's own channels. For example, a status 1 card with this prefix still ends up
        // returning false.
        if(this.card!!.number.startsWith("888051")){
            requireView().findViewById<TextView>(R.id.btn_submit).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.error_with_card_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.headline_err).text = "Oops! This is a BDO MC-SMAC${prestigeSubtext}."
            // LinkMovementMethod makes the link in the HTML text below respond to taps; without it
            // the link would only be styled text.
            requireView().findViewById<TextView>(R.id.sub_headline_err).movementMethod = LinkMovementMethod.getInstance()
            val htmlText = Html.fromHtml("If you wish to update your information, please visit <a href=\"https://bit.ly/BDOupdate\">bit.ly/BDOupdate</a> or call the BDO Customer Contact Center at (02) 6318000.")
            requireView().findViewById<TextView>(R.id.sub_headline_err).text = htmlText
        }

        if(this.card!!.number.startsWith("888052")){
            requireView().findViewById<TextView>(R.id.btn_submit).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.error_with_card_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.headline_err).text = "Oops! This is a China Bank-SMAC${prestigeSubtext}."
            requireView().findViewById<TextView>(R.id.sub_headline_err).text = "To update your profile, please contact China Bank Customer Service 24/7 Hotline at (02) 8855888."
        }
        // Reading the button back makes its final state the only result, so the prefix rules can
        // override a status 1 card without a separate flag.
        return requireView().findViewById<TextView>(R.id.btn_submit).isEnabled
    }

    /**
     * Fills the form from the member record and the selected card, then enables or disables every
     * input according to checkAllowedUpdate. The view model observer calls it only after
     * importantApiResult is non-null.
     */
    private fun displayCardInfo(){
        this.smacAccount = MainApplication.importantApiResult as MemberDetails
        this.card = GlobalData.getData("loaded_card_key") as Card

        val allowedUpdate = checkAllowedUpdate()

        // The contact link gets a click handler, which opens ContactUsActivity, only when editing
        // is refused.
        if(!allowedUpdate){
            requireView().findViewById<TextView>(R.id.contact_us)?.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    activity?.startActivity(Intent(activity, ContactUsActivity::class.java))
                }
            })
        }

        //NAME
        requireView().findViewById<EditText>(R.id.first_name)?.setText(card!!.firstName)
        requireView().findViewById<EditText>(R.id.first_name)?.isEnabled = allowedUpdate
        requireView().findViewById<EditText>(R.id.middle_name).setText(this.smacAccount?.name?.middleName)
        requireView().findViewById<EditText>(R.id.middle_name).isEnabled = allowedUpdate
        requireView().findViewById<EditText>(R.id.last_name)?.setText(this.smacAccount?.name?.lastName)
        requireView().findViewById<EditText>(R.id.last_name)?.isEnabled = allowedUpdate
        //NAME END

        //EMAIL
        requireView().findViewById<EditText>(R.id.email_address).setText(smacAccount?.email?.toLowerCase())
        requireView().findViewById<EditText>(R.id.email_address).isEnabled = allowedUpdate
        //EMAIL END

        //MOBILE
        var mobile = smacAccount?.mobileNumber
        // Strips the country prefix so the field holds only the national digits: "+63" drops three
        // characters, "63" drops two and a leading "0" drops one. getUpdatePostBody adds "+63"
        // back when sending.
        if (mobile != null){
            if (mobile.startsWith("+63")){
                mobile = mobile.substring(3)
            }
            else if(mobile.startsWith("63")){
                mobile = mobile.substring(2)
            }
            else if(mobile.startsWith("0")){
                mobile = mobile.substring(1)
            }
            requireView().findViewById<TextInputEditText>(R.id.mob).setText(mobile)
        }
        requireView().findViewById<TextInputEditText>(R.id.mob).isEnabled = allowedUpdate
        //MOBILE END

        //GENDER
        requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_selected)
                requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_option)
                gender = 1
            }
        })
        requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                requireView().findViewById<ImageView>(R.id.imageButtonMale)?.setImageResource(R.drawable.male_option)
                requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.setImageResource(R.drawable.female_selected)
                gender = 2
            }
        })
        requireView().findViewById<ImageView>(R.id.imageButtonMale)?.isEnabled = allowedUpdate
        requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.isEnabled = allowedUpdate
        //GENDER END

        //ADDRESS
        val provinceData = smacAccount?.provinceName
        val cityData = smacAccount?.cityName
        val brgyData = smacAccount?.brgyName
        //ADDRESS END

        //CIVIL STATUS
        val civilStatusData = smacAccount?.civilStatus
        //CIVIL STATUS END

        //DOB
        val birthdayData = smacAccount?.bday
        //DOB END

        //OCC
        val occData = smacAccount?.occupation
        //OCC END

        if(provinceData != null){
            // The stored names are written straight into the item view the spinner shows; the
            // spinner's selected position is not changed.
            val view = requireView().findViewById<Spinner>(R.id.province_spinner)?.selectedView
            (view as? TextView)?.text = provinceData
        }

        if(cityData != null){
            val view = requireView().findViewById<Spinner>(R.id.city_spinner)?.selectedView
            (view as? TextView)?.text = cityData
        }

        if(brgyData != null){
            val view = requireView().findViewById<Spinner>(R.id.brgy_spinner)?.selectedView
            (view as? TextView)?.text = brgyData
        }

        // Civil status arrives as text holding a position in the civil status array. Empty or
        // non-numeric text is ignored, and the spinner keeps its current selection.
        val mIndex = civilStatusData
        if (mIndex != null){
            if (mIndex.isNotEmpty()){
                try {
                    requireView().findViewById<Spinner>(R.id.civil_status_spinner)?.setSelection(mIndex.toInt())
                } catch (e: NumberFormatException) {
                }
            }
        }
        requireView().findViewById<Spinner>(R.id.civil_status_spinner).isEnabled = allowedUpdate

        if(occData != null){
            val view = requireView().findViewById<Spinner>(R.id.occupation_spinner)?.selectedView
            (view as TextView).text = occData
        }

        // These defaults stay when no birthday is stored or parsing fails.
        // toggleBirthdayFieldUpdateAction treats the resulting "01-01-1900" as meaning no birthday
        // is known.
        requireView().findViewById<EditText>(R.id.month_input).setText("01")
        requireView().findViewById<EditText>(R.id.day_of_month_input).setText("01")
        requireView().findViewById<EditText>(R.id.year_input).setText("1900")
        val calendar = Calendar.getInstance()
        if (birthdayData != null){
            try {
                // Expects month, day and year separated by dashes, the same order getBirthday
                // produces.
                val date = SimpleDateFormat("MM-dd-yyyy").parse(birthdayData)
                calendar.time = date

                // Calendar months start at 0, so 1 is added, and a single digit gets a leading
                // zero; for example, MONTH 2 becomes "3" and then "03".
                var month = (calendar.get(Calendar.MONTH) + 1).toString()
                if (month.length == 1){
                    month = "0$month"
                }
                requireView().findViewById<EditText>(R.id.month_input).setText(month)

                var day = calendar.get(Calendar.DAY_OF_MONTH).toString()
                if (day.length == 1){
                    day = "0$day"
                }
                requireView().findViewById<EditText>(R.id.day_of_month_input).setText(day)

                val year = calendar.get(Calendar.YEAR)
                requireView().findViewById<EditText>(R.id.year_input).setText(year.toString())
            }
            catch (ex: Exception){
            }
        }
        // Called after the birthday fields are filled, because it reads them back through
        // getBirthday.
        toggleBirthdayFieldUpdateAction(allowedUpdate)

        // Any gender value other than "2", including null, is shown as male. When
        // GlobalData.useGenderCaching is on, the avatar runnable for the current card runs half a
        // second later on this thread's looper.
        if (smacAccount?.gender != "2"){
            requireView().findViewById<ImageView>(R.id.imageButtonMale)?.performClick()
            if (GlobalData.useGenderCaching)
                Handler().postDelayed(MaleAvatarRunnable(genderCardAvatarMapping[card!!.number]), 500)
        } else {
            requireView().findViewById<ImageView>(R.id.imageButtonFemale)?.performClick()
            if (GlobalData.useGenderCaching)
                Handler().postDelayed(FemaleAvatarRunnable(genderCardAvatarMapping[card!!.number]), 500)
        }

        requireView().findViewById<Spinner>(R.id.province_spinner)?.isEnabled = allowedUpdate
        requireView().findViewById<Spinner>(R.id.city_spinner)?.isEnabled = allowedUpdate
        requireView().findViewById<Spinner>(R.id.brgy_spinner)?.isEnabled = allowedUpdate
        requireView().findViewById<Spinner>(R.id.occupation_spinner)?.isEnabled = allowedUpdate

        // Reattached on every fill. Selecting a card caches it as the selected card and starts a
        // new member lookup, which ends in another call here; when nothing is selected, the first
        // card is used.
        account_card_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                val crd = parent?.adapter?.getItem(0)
                renewSmacAccountWithCard(crd as Card)
                GlobalData.addData("loaded_card_key", crd)
                displaySelectedCardInfo()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val crd = parent?.adapter?.getItem(position)
                renewSmacAccountWithCard(crd as Card)
                GlobalData.addData("loaded_card_key", crd)
                displaySelectedCardInfo()
            }
        }
        (account_card_spinner.adapter as ArrayAdapter<*>).notifyDataSetChanged()
        // Ends the loading state started by displaySelectedCardInfo.
        doneLoadingFragment()
    }

    /**
     * Opens the birthday to the date picker only when no birthday is known and editing is allowed.
     * Otherwise no click handlers are attached, so a stored birthday cannot be changed here.
     */
    private fun toggleBirthdayFieldUpdateAction(allowedUpdate: Boolean){
        if (getBirthday() == "01-01-1900" && allowedUpdate){
            requireView().findViewById<EditText>(R.id.month_input).setOnClickListener(datePickerListener)
            requireView().findViewById<EditText>(R.id.day_of_month_input).setOnClickListener(datePickerListener)
            requireView().findViewById<EditText>(R.id.year_input).setOnClickListener(datePickerListener)
            requireView().findViewById<ImageView>(R.id.pick_date_time).setOnClickListener(datePickerListener)
        }
    }

    /**
     * Joins the three birthday fields as month-day-year; for example, the defaults give
     * "01-01-1900". The update sends this string, and the same order is used to parse the stored
     * value.
     */
    private fun getBirthday(): String{
        val year = requireView().findViewById<EditText>(R.id.year_input).text.toString()
        val month = requireView().findViewById<EditText>(R.id.month_input).text.toString()
        val day = requireView().findViewById<EditText>(R.id.day_of_month_input).text.toString()
        return "$month-$day-$year"
    }

    /**
     * Fills the civil status spinner from a string array; the update sends the selected position,
     * not the text. Any failure is logged instead of crashing the screen.
     */
    private fun setupCivilStatusSpinner(){
        try {
            val data = resources.getStringArray(R.array.civil_status)
            val adapter = CivilStatusAdapter(
                this,
                data,
                requireContext(), android.R.layout.simple_list_item_1, data
            )
            requireView().findViewById<Spinner>(R.id.civil_status_spinner).adapter = adapter
        }
        catch (ex : Exception){
            Logger.logErrorMessage(ex.message!!)
        }
    }

    /**
     * Fills the occupation spinner from a string array; the update sends the shown text of the
     * selected item. Failures are logged.
     */
    private fun setupOccupationSpinner(){
        try {
            val data = resources.getStringArray(R.array.occupations)
            val adapter = OccupationSpinnerAdapter(
                this,
                data,
                requireContext(), android.R.layout.simple_list_item_1, data
            )
            requireView().findViewById<Spinner>(R.id.occupation_spinner).adapter = adapter
        }
        catch (ex : Exception){
            Logger.logErrorMessage(ex.message!!)
        }
    }

    /**
     * Shows each province by name in a checked text view. getCount and getView read provinceList
     * directly, and isEnabled keeps the placeholder at index 0 from being picked.
     */
    private fun setupProvincesSpinner(){
        try {
            val adapter = object: ArrayAdapter<Province>(requireContext(), android.R.layout.simple_list_item_1, provinceList){
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // convertView is reused when the spinner offers one, so only new rows are
                    // inflated.
                    val view = (convertView ?: layoutInflater.inflate(
                        R.layout.list_item_checkedtextview,
                        parent,
                        false
                    )) as TextView
                    val province = provinceList[position]
                    view.text = province.name
                    return view
                }
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return getView(position, convertView, parent)
                }
                override fun getCount(): Int {
                    return provinceList.size
                }
                override fun isEnabled(position: Int): Boolean {
                    return position > 0
                }
            }
            requireView().findViewById<Spinner>(R.id.province_spinner).adapter =
                adapter
        }
        catch (ex : Exception){
            Logger.logErrorMessage(ex.message!!)
        }
    }

    /**
     * Builds the city choices for a province code: the "City/Municipality" placeholder first, then
     * every city whose parentCode matches the code, ignoring case.
     */
    private fun setupCitySpinner(code: String){
        try {
            val cities = ArrayList<Province>()
            cities.add(Province("-1", "City/Municipality", "sc"))
            this.cityList!!.forEach {
                if (code.equals(it.parentCode, true)){
                    cities.add(it)
                }
            }
            setCityAdapter(cities)
        }
        catch (ex : Exception){
            Logger.logErrorMessage(ex.message!!)
        }
    }

    private fun setCityAdapter(cities: ArrayList<Province>) {
        val adptr = CityAdapter(
            this,
            cities,
            activity!!, android.R.layout.simple_list_item_1, cities
        )
        requireView().findViewById<Spinner>(R.id.city_spinner).adapter =
            adptr
    }

    /**
     * Builds the barangay choices for a city code the same way. It first clears the free-text
     * field, so text typed for a previous city is not sent.
     */
    private fun setupBrgySpinner(code: String){
        try {
            requireView().findViewById<EditText>(R.id.other_brgy_input)?.setText("")
            val brgy = ArrayList<Province>()
            brgy.add(Province("-1", "Barangay/District", "sb"))
            this.barangayList!!.forEach {
                if(code.equals(it.parentCode, true)){
                    brgy.add(it)
                }
            }
            // "Others" is appended last, with the list size at that point as its first value; for
            // example, a placeholder plus four barangays gives "5". Its "other" value is what the
            // barangay listener matches.
            brgy.add(Province(brgy.size.toString(), "Others", "other"))
            setBarangayAdapter(brgy)
        }
        catch (ex : Exception){
            Logger.logErrorMessage(ex.message!!)
        }
    }

    private fun setBarangayAdapter(brgy: ArrayList<Province>) {
        val adptr = BarangayAdapter(
            this,
            brgy,
            requireContext(), android.R.layout.simple_list_item_1, brgy
        )
        requireView().findViewById<Spinner>(R.id.brgy_spinner).adapter =
            adptr
    }

    /**
     * Sets up the consent text shown with the save action, passing that action's label to
     * WebContentUtils.
     */
    private fun setupConsentView(){
        WebContentUtils.setupConsentView(
            requireView().findViewById(R.id.consent),
            R.string.action_save
        )
    }

    /**
     * Request code 12 is the checkpoint started by the submit button. Only RESULT_OK there starts
     * the update, and any other result does nothing; other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 12){
            if(resultCode == Activity.RESULT_OK){
                // A new task is created for each run because an AsyncTask instance can be executed
                // only once.
                UpdateInfoTask().execute()
            }
        }
        else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Collects the form into the request JSON for the profile update. The "New" value joins the
     * field values with semicolons in the same order as the "Fields" list, so a field added to one
     * must go at the same position in the other. Civil status goes as the spinner position and the
     * mobile number with "+63" in front. The free-text barangay replaces the spinner text while
     * that field is visible.
     */
    private fun getUpdatePostBody() : String{
        //First Name
        val firstName = requireView().findViewById<EditText>(R.id.first_name)?.text

        //Last name
        val lastName = requireView().findViewById<EditText>(R.id.last_name)?.text

        //Middle name
        val middleName = requireView().findViewById<EditText>(R.id.middle_name)?.text

        //cardNumber
        val cardNumber = card?.number

        //Province
        val province = (requireView().findViewById<Spinner>(R.id.province_spinner).selectedView as TextView).text

        //City
        val city = (requireView().findViewById<Spinner>(R.id.city_spinner).selectedView as TextView).text

        //BRGY
        val brgy = if(requireView().findViewById<EditText>(R.id.other_brgy_input).visibility == View.VISIBLE) requireView().findViewById<EditText>(R.id.other_brgy_input).text else (requireView().findViewById<Spinner>(R.id.brgy_spinner).selectedView as TextView).text

        //Mobile
        val mobile = "+63" + requireView().findViewById<TextInputEditText>(R.id.mob)?.text.toString()

        //Occupation
        val occupation = (requireView().findViewById<Spinner>(R.id.occupation_spinner).selectedView as TextView).text

        //CivilStatus
        val civilStatus = requireView().findViewById<Spinner>(R.id.civil_status_spinner).selectedItemPosition

        //bday
        val bday = getBirthday()

        //Gender
        val nscons = gender.toString()

        //Email
        val email = (requireView().findViewById<EditText>(R.id.email_address)).text.toString()

        // JSONObject.quote escapes the user input so it stays inside the string value
        val postBody = "{\n" +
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
                "        \"value\": \"$cardNumber\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"Fields\": {\n" +
                "        \"value\": \"Mobile;Gender;CivilStatus;Address2;Address3;Address4;DOB;Occupation;EmailAddress;FirstName;MiddleInitial;LastName\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"Previous\": {\n" +
                "        \"value\": \"\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"New\": {\n" +
                "        \"value\": ${JSONObject.quote("$mobile;$nscons;$civilStatus;$brgy;$city;$province;$bday;$occupation;$email;$firstName;$middleName;$lastName")},\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"EmailAddress\": {\n" +
                "        \"value\": \"\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"
        return postBody
    }

    /**
     * Shows a message in the success dialog layout. dialog is declared before the click handler
     * and assigned after create, which works because the handler reads it only when tapped.
     */
    fun alert(message: String){
        var dialog: AlertDialog? = null
        val builder = AlertDialog.Builder(activity!!)
        val view = layoutInflater.inflate(R.layout.success_dialog, null)

        view.findViewById<TextView>(R.id.dismiss_button).setOnClickListener { dialog?.dismiss() }
        view.findViewById<TextView>(R.id.alert_body).text = message
        builder.setView(view)
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Counts whole years from the given date to today; month goes straight into Calendar.MONTH,
     * which counts from 0. The year difference drops by one while this year's birthday is still
     * ahead; for example, a 30-year difference with a birth month later than the current month
     * gives 29.
     */
    internal fun calculateAge(month: Int, day: Int, year: Int) : Int{
        val startDate = Calendar.getInstance()
        // clear() removes the current time fields, so only the given year, month and day are set.
        startDate.clear()
        startDate.set(Calendar.YEAR, year)
        startDate.set(Calendar.MONTH, month)
        startDate.set(Calendar.DAY_OF_MONTH, day)

        val currentDate = Calendar.getInstance()

        var age = currentDate.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)
        if (currentDate.get(Calendar.MONTH) < startDate.get(Calendar.MONTH) ||
            (currentDate.get(Calendar.MONTH) == startDate.get(Calendar.MONTH) &&
                currentDate.get(Calendar.DAY_OF_MONTH) < startDate.get(Calendar.DAY_OF_MONTH))){
            age--
        }
        return age
    }

    /**
     * Posts the update off the main thread and reports the outcome. As an inner class, it reads
     * the fragment's card, gender and views directly.
     */
    internal inner class UpdateInfoTask : AsyncTask<Any, Void, HttpClientResponse>() {
        val fragment get() = this@UpdateProfileFragment

        override fun onPreExecute() {
            loadingFragment()
        }

        /**
         * Any exception from the post is wrapped in the response instead of thrown, so
         * onPostExecute can tell a failed request from a server answer.
         */
        override fun doInBackground(vararg params: Any?): HttpClientResponse? {
            val url =  MainApplication.endpoint.toString()
            val responseData = HttpClientResponse()
            val actualUrl = "$url//v1/loyalty/form"
            return try {
                HttpClientHelper.doPost(actualUrl,getUpdatePostBody(), "application/x-www-form-urlencoded")
            } catch (e: Exception) {
                responseData.responseData = e
                responseData
            }

        }

        override fun onPostExecute(result_info: HttpClientResponse?) {
            doneLoadingFragment()
            // A failed post is handed to the listener when no card is loaded; otherwise it is
            // shown as a connection problem.
            if(result_info?.responseData is Exception){
                if (card == null) {
                    onFragmentInteractionListener?.onFragmentInteraction(this@UpdateProfileFragment, result_info)
                } else {
                    onInternetProblem()
                }
            }

            else{
                try {
                    // The answer is read as a JSON string. When it has no "MessageText", nothing
                    // is shown. A parse error or a non-string answer falls to the catch below.
                    val json = JSONObject(result_info!!.responseData as String)
                    if (json.has("MessageText")){
                        val text = json.getString("MessageText")
                        // A message containing "success", in any letter case, counts as success. A
                        // notification goes to the entered email, and the chosen gender is cached
                        // under the card number followed by "-gender". Dismissing the dialog
                        // passes the result to the listener.
                        if (text.contains("success", true)) {
                            EmailNotificationSender.sendProfileUpdatedNotification(
                                requireContext(),
                                requireView().findViewById<EditText>(R.id.email_address).text.toString(),
                                requireView().findViewById<EditText>(R.id.first_name).text.toString()
                            )
                            var dialog: AlertDialog? = null
                            val builder = AlertDialog.Builder(activity!!)
                            val view = layoutInflater.inflate(R.layout.success_dialog, null)

                            view.findViewById<TextView>(R.id.dismiss_button).setOnClickListener {
                                dialog?.dismiss()
                                onFragmentInteractionListener?.onFragmentInteraction(this@UpdateProfileFragment, result_info)
                            }
                            GlobalData.addData("${card?.number}-gender", gender.toString())
                            GlobalData.addData("nscons_channel", "SMAC Android-Update Profile")
                            view.findViewById<TextView>(R.id.alert_body).text = "You have successfully updated your profile"
                            builder.setView(view)
                            dialog = builder.create()
                            dialog.show()
                        }
                        else {
                            // Any other message looks up "MessageCode" in GlobalData for a ready
                            // text. A general message is used when the code or its text is absent,
                            // and the chosen text reaches UpdateInfoErrorAlert through a Ref.
                            val code = json.optString("MessageCode", "tan-GA")
                            val codeText = if(GlobalData.hasData(code)) GlobalData.getData(code) as String else "We're experiencing problems with updating your account. Please call the hotline for more information. Telco charges may apply."
                            activity?.alert(
                                UpdateInfoErrorAlert(this, Ref.ObjectRef<String>().apply { element = codeText }, result_info)
                            )
                        }
                    }
                }
                catch (ex: Exception){
                    // Any failure while parsing or showing the result ends here with a general
                    // system error.
                    onFragmentInteractionListener?.onSystemError("System Error", "We're experiencing problems with updating your account. The server did not respond accordingly.")
                }
            }
        }
    }
}
