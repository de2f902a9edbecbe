/*
 * Takes a 16-digit card number, sends it to the view model and reacts to the results that arrive
 * through onResponseReceived. Continue first requests member data; a MemberDetails result starts
 * card verification, and the CardVerification result is mapped either to a status code for
 * onFragmentInteractionListener or to a CallHotlineFragment popup. Anything else is treated as an
 * error and shown as a connectivity prompt or as an error text under the input. Results are also
 * written to shared static state: RegisterViewModel.referenceNumber,
 * NewMemberProfileFragment.displayMemberData and lastKnownCardNumberInput.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.CardVerification
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.ReferenceNumber
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.ui.accounts.NewMemberProfileFragment
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails

/**
 * These message codes are compared against CardVerification.messageCode in checkVerifyData to
 * choose which popup is shown.
 */
private const val cardExpired = "SMACAPI-1006"
private const val cardInactive = "SMACAPI-1008"
private const val cardBlockProcessing = "SMACAPI-2044"
private const val cardBlocked = "SMACAPI-1007"
private const val cardOtherInactive = "SMACAPI-0099"
private const val cardOtherBlocked = "SMACAPI-2009"

class EnterCardNumberFragment : RegisterFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_enter_card_number, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The login button is looked up with a safe call, so a layout without it gets no listener
        // instead of failing.
        requireView().findViewById<TextView>(R.id.login_button)?.setOnClickListener {
            onFragmentInteractionListener?.onFragmentInteraction(this, "login")
        }
        requireView().findViewById<TextView>(R.id.become_member_button).setOnClickListener {
            launchUrl("https://signup.example/application_form")
        }

        val cardNumberFormatter = CardNumberFormatter()
        val continueButton = requireView().findViewById<TextView>(R.id.btn_continue)
        continueButton.setOnClickListener {
            // The input layout stays hidden while loading. Only the error branches in
            // checkOtherException and the registered-card branch of checkVerifyData make it
            // visible again.
            requireView().findViewById<TextView>(R.id.card_number_input_layout)?.visibility = View.INVISIBLE
            loadingFragment()
            // The dashes added by the formatter are stripped before sending, so
            // "1234-5678-9012-3456" becomes a 16-digit string. The !! throws if the input view is
            // missing.
            val cardNumber = requireView().findViewById<EditText>(R.id.card_number_input)?.text?.toString()?.replace("-", "")
            viewModel.getMemberData(cardNumber!!)
        }
        requireView().findViewById<EditText>(R.id.card_number_input)?.addTextChangedListener(cardNumberFormatter)
        // This watcher enables Continue only when the text without dashes is exactly 16 characters
        // long. For example, 16 digits with three dashes enables it, and 15 digits disables it.
        requireView().findViewById<EditText>(R.id.card_number_input)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val cardNumber = requireView().findViewById<EditText>(R.id.card_number_input)?.text?.toString()?.replace("-", "")
                val cardNumberLength = cardNumber!!.length
                val formComplete = cardNumberLength > 0 && cardNumber.length == 16
                requireView().findViewById<TextView>(R.id.btn_continue)?.isEnabled = formComplete
            }
        })

        val isTestEnabled = "beta".contains("telvanix")
        if (isTestEnabled) {
            loadingFragment()
            viewModel.getNewReferenceNumber()
        }
    }

    /**
     * Loading is ended first, before a MemberDetails result starts a second loading phase for the
     * verification request.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        if (data is ReferenceNumber) {
            RegisterViewModel.referenceNumber = data
        } else {
            if (data is MemberDetails) {
                loadingFragment()
                // The input is read again here rather than reused from the click, and the
                // dash-stripped value is kept in the companion so it outlives this instance.
                lastKnownCardNumberInput = requireView().findViewById<EditText>(R.id.card_number_input)?.text?.toString()?.replace("-", "")
                viewModel.doCardVerification(lastKnownCardNumberInput!!)
            } else if (data is CardVerification) {
                checkVerifyData(data)
            } else if (!hasInternetConnectivity()) {
                onInternetProblem()
            } else {
                checkOtherException(data)
            }
        }
    }

    /**
     * The error is classified by case-insensitive substrings of its toString. For example, a
     * message containing "Unable to resolve host" leads to the internet prompt, and any other text
     * is shown under the card input.
     */
    private fun checkOtherException(data: Any?) {
        val errorMessage = data.toString()
        if (errorMessage.contains("unable to resolve host", true)
            || errorMessage.contains("ssl", true)
            || errorMessage.contains("aborted", true)
            || errorMessage.contains("failed to connect", true)
        ) {
            onInternetProblem()
        } else {
            requireView().findViewById<TextView>(R.id.card_number_input_layout)?.visibility = View.VISIBLE
            setErrorMessageAndDefaultDrawable(errorMessage, requireView().findViewById(R.id.card_number_input_layout))
        }
    }

    /**
     * displayMemberData is reset on every verification and set to true only in the SMACAPI-0000
     * branch.
     */
    private fun checkVerifyData(data: CardVerification) {
        NewMemberProfileFragment.displayMemberData = false
        if("SMACAPI-1001"==data.messageCode){
            requireView().findViewById<TextView>(R.id.card_number_input_layout)?.visibility = View.VISIBLE
            // The stored message for the code is used when there is one, and the fixed text
            // otherwise.
            setErrorMessageAndDefaultDrawable(GlobalData.getData(data.messageCode) as? String
                ?: "It looks like your card number is already registered in our website! Please enter another card number.",
                requireView().findViewById<TextView>(R.id.card_number_input_layout))
            return
        }

        // The status and activity codes are joined, so "A" plus "R" gives "AR", and these are
        // matched ignoring case. The forwarded code keeps its original case, for example "Ba",
        // except that ar and ap are replaced by "AA".
        var cardValidationStatusCode = "${data.cardStatusCode}${data.cardActivityCode}"
        if (cardValidationStatusCode.equals("aa", true)
            || cardValidationStatusCode.equals("ba", true)
            || cardValidationStatusCode.equals("bs", true)
            || cardValidationStatusCode.equals("ar", true)
            || cardValidationStatusCode.equals("ap", true)
        ) {
            //"ar" and "ap" continue as an active card
            if (cardValidationStatusCode.equals("ar", true)
                || cardValidationStatusCode.equals("ap", true)
            ) {
                cardValidationStatusCode = "AA"
            }
            onFragmentInteractionListener?.onFragmentInteraction(this, cardValidationStatusCode)
        } else {
            // The branches below are tested in order and the first match wins. For a "bp" status,
            // the prefix check comes first, then the SMACAPI-2044 check, then the blocked codes. A
            // "bp" with SMACAPI-1007 therefore gets the blocked popup, and any other "bp" gets the
            // inactive popup.
            val messageCode = data.messageCode
            val messageDescription = data.messageText
            //blocked 877x cards get their own prompt
            if(cardValidationStatusCode.equals("bp", true)){
                (MainApplication.importantApiResult as? MemberDetails)?.let { memberCardDetails ->
                    val currentMemberCardNumber = memberCardDetails.cardNumber
                    // The four digits count as a match only at the start of the card number.
                    if(currentMemberCardNumber.startsWith("8772") || currentMemberCardNumber.startsWith("8773") || currentMemberCardNumber.startsWith("8774")
                        || currentMemberCardNumber.startsWith("8770") || currentMemberCardNumber.startsWith("8771")){
                        onFragmentInteractionListener?.onFragmentInteraction(this, "BS")
                        return
                    }
                }
            }
            if(cardValidationStatusCode.equals("bp", true) && cardBlockProcessing==messageCode) {
                onFragmentInteractionListener?.onFragmentInteraction(this, "BS")
            } else if (cardBlocked == messageCode || cardOtherBlocked==messageCode) {
                showHotline("", "This card is inactive. Please call SMAC Assist through the number below for questions or concerns:", "Uh Oh!")//blocked
            } else if (cardInactive == messageCode || cardOtherInactive==messageCode || cardValidationStatusCode.equals("bp", true)) {
                showHotline("", "Please activate your card to proceed.", "Card is Inactive.", "Text SMAC<space>ACT<space>16-digit card number to 2256.", "You may call our hotline for more information")
            } else if (cardExpired == messageCode) {
                showHotline("", "This card is expired. Please renew your card to continue enjoying rewards from SMAC.", "Uh Oh!")//expire
            }

            else if(messageCode=="SMACAPI-0000"){
                if(cardValidationStatusCode.equals("ar", true) || cardValidationStatusCode.equals("ap", true)){
                    NewMemberProfileFragment.displayMemberData = true
                    onFragmentInteractionListener?.onFragmentInteraction(this, "ba")
                } else {
                    showHotline("", "This card is blocked. Please call SMAC Assist through the number below for questions or concerns:", "Uh Oh!")
                }
            }

            else {
                // Only this fallback passes the server's code and text, so a stored message for
                // that code can replace the description.
                showHotline(messageCode, messageDescription)
            }

        }
    }

    /**
     * The arguments map in order to the popup's second, first, third and fourth labels. The popup
     * is shown through childFragmentManager with the tag "callhotline", so it is tied to this
     * fragment.
     */
    private fun showHotline(
        errorCode: String,
        errorDescription: String,
        label: String = "",
        additionalCountryLabel: String = "",
        additionalFlavorLabel: String = ""
    ) {
        //a message stored for the code takes precedence over the given text
        val errorTitle = GlobalData.getData(errorCode) as? String ?: errorDescription

        CallHotlineFragment().apply {
            whiteCallFragmentPopup = true
            firstLabel = label
            secondLabel = errorTitle
            thirdLabel = additionalCountryLabel
            fourthLabel = additionalFlavorLabel
        }.show(childFragmentManager, "callhotline")
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            EnterCardNumberFragment()

        /**
         * This is set in onResponseReceived just before verification starts. It holds the
         * dash-stripped number and is shared by every instance.
         */
        var lastKnownCardNumberInput: String? = null
    }
}
