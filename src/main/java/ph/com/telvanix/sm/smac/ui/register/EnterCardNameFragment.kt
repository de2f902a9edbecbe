/*
 * Drives one register step that either checks the name printed on a member card or sends a
 * one-time password to a mobile number, depending on the flow string set before the view is
 * created. The view is inflated from one of two layouts. onActivityCreated then either starts OTP
 * generation at once (flow "ba") or wires buttons and text watchers that call the view model. Both
 * paths read the MemberDetails held in MainApplication.importantApiResult, which an earlier step
 * must already have set. Replies arrive in onResponseReceived: a String is parsed as JSON with a
 * MessageText, and a Boolean is the name-check result.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.smac.core.utils.TitleCaseFormatter

class EnterCardNameFragment : RegisterFragment() {

    /**
     * Must be assigned before onCreateView runs, since it picks the layout there. It is compared
     * case-insensitively, so "BA" and "ba" behave alike, and it is uppercased as the interaction
     * tag when a JSON reply reports success.
     */
    var flow: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return if (flow.equals("bs", true)) {
            // Flow "bs" uses the mobile-number layout; any other value, including the empty
            // default, gets the card-name layout.
            inflater.inflate(R.layout.fragment_enter_mobile_number, container, false)
        } else {
            inflater.inflate(R.layout.fragment_enter_card_name, container, false)
        }
    }

    /**
     * Re-runs the OTP request for flow "ba" only, repeating the automatic start in
     * onActivityCreated; for any other flow it does nothing.
     */
    override fun retry() {
        if (flow.equals("ba", true)) {
            requireView().findViewById<LinearLayout>(R.id.form_a)?.visibility = View.INVISIBLE

            // Without MemberDetails from an earlier step there is nothing to send an OTP for, so
            // the internet-problem handler runs instead.
            if (MainApplication.importantApiResult is MemberDetails) {
                loadingFragment()
                val details = MainApplication.importantApiResult as MemberDetails
                details.otpMethod = "mobile"
                viewModel.generateOtp(details.mobileNumber, details.cardNumber)
            } else onInternetProblem()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // In flow "ba" the form is hidden and the OTP is requested straight away with the mobile
        // number already stored in the details, taking no user input.
        if (flow.equals("ba", true)) {
            requireView().findViewById<LinearLayout>(R.id.form_a)?.visibility = View.INVISIBLE

            if (MainApplication.importantApiResult is MemberDetails) {
                loadingFragment()
                val details = MainApplication.importantApiResult as MemberDetails
                details.otpMethod = "mobile"
                viewModel.generateOtp(details.mobileNumber, details.cardNumber)
            } else onInternetProblem()
        } else {
            // Other flows attach listeners with null-safe lookups, because the two layouts hold
            // different controls and absent ones are simply skipped.
            requireView().findViewById<TextView?>(R.id.login_button)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onFragmentInteractionListener?.onFragmentInteraction(this@EnterCardNameFragment, "login")
                }
            })

            requireView().findViewById<TextView?>(R.id.btn_continue)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The continue click does nothing unless MemberDetails is present.
                    if (MainApplication.importantApiResult is MemberDetails) {
                        loadingFragment()
                        // Earlier errors are cleared before validating, so a message from a
                        // previous attempt does not linger.
                        requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.visibility = View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.mob_in)?.error = null
                        val details = MainApplication.importantApiResult as MemberDetails
                        val name = requireView().findViewById<TextInputEditText?>(R.id.card_name_input)?.text?.toString()

                        if (EditTextValidator.isInputNotBlank(requireView().findViewById(R.id.card_name_input),
                                "", requireView().findViewById<TextView>(R.id.card_name_input_layout))) {

                            // The entered name is stored in GlobalData under "regvername" before
                            // the server check, where other code can read it back.
                            GlobalData.addData("regvername", name)
                            // The check's result comes back through onResponseReceived as a
                            // Boolean.
                            viewModel.verifyName(details.cardNumber, name!!)
                        } else {
                            // With a blank name no request is made, so the spinner started above
                            // must be stopped here.
                            doneLoadingFragment()
                            requireView().findViewById<TextView>(R.id.card_name_input_layout).text = "Please input your card name"
                            requireView().findViewById<TextView>(R.id.card_name_input_layout).visibility = View.VISIBLE
                        }
                    }
                }
            })

            requireView().findViewById<TextView?>(R.id.login_button_2)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onFragmentInteractionListener?.onFragmentInteraction(this@EnterCardNameFragment, "login")
                }
            })

            requireView().findViewById<TextView?>(R.id.become_member_button_2)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    launchUrl("https://portal.example/application_form")
                }
            })

            requireView().findViewById<TextView?>(R.id.btn_send_otp)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (MainApplication.importantApiResult is MemberDetails) {
                        requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.visibility = View.INVISIBLE
                        setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.mob_in))
                        val input = requireView().findViewById<EditText>(R.id.mobile_number_input).text

                        // The typed digits get the +63 prefix before validation and are stored in
                        // that prefixed form; for example, input "912" becomes "+63912".
                        val number = "+63$input"
                        if (EditTextValidator.isValidPhoneNumber(number, requireView().findViewById(R.id.mobile_number_input),
                                "Enter a valid mobile number",
                                requireView().findViewById<TextView>(R.id.mob_in))) {

                            loadingFragment()
                            val details = MainApplication.importantApiResult as MemberDetails
                            details.otpMethod = "mobile"
                            // Overwrites the stored mobile number with the one just entered, so
                            // generateOtp and later steps use it.
                            details.mobileNumber = number
                            viewModel.generateOtp(details.mobileNumber, details.cardNumber)
                        }
                    }
                }
            })

            requireView().findViewById<TextInputEditText?>(R.id.card_name_input)?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Continue is enabled while the field holds at least one character; spaces count,
                // so the blank check on click is what turns them away.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<TextView>(R.id.btn_continue).isEnabled =
                        requireView().findViewById<TextInputEditText>(R.id.card_name_input).text.toString().length > 0
                }

            })

            // Title-case formatting is attached only when the card-name field exists in the
            // inflated layout.
            if (requireView().findViewById<TextInputEditText?>(R.id.card_name_input) == null) {}
            else TitleCaseFormatter.attachTo(requireView().findViewById(R.id.card_name_input))

            requireView().findViewById<EditText?>(R.id.mobile_number_input)?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Runs on each keystroke: the old error is cleared, then the send button is
                // enabled only if the prefixed number passes the validator, which may also put its
                // own message on mob_in.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    setErrorMessageAndDefaultDrawable(null, requireView().findViewById(R.id.mob_in))
                    val number = "+63${requireView().findViewById<EditText>(R.id.mobile_number_input).text}"
                    requireView().findViewById<TextView>(R.id.btn_send_otp).isEnabled =
                        EditTextValidator.isValidPhoneNumber(number, requireView().findViewById(R.id.mobile_number_input),
                            "Enter a valid mobile number",
                            requireView().findViewById<TextView>(R.id.mob_in))
                }
            })
        }
    }

    override fun onResponseReceived(data: Any?) {
        // The spinner is stopped for every reply; the Boolean true branch starts it again for the
        // OTP call.
        doneLoadingFragment()

        if (data is String) {
            try {
                val json = JSONObject(data as String)

                // A JSON reply without MessageText changes nothing on screen.
                if (json.has("MessageText")) {
                    val text = json.getString("MessageText")
                    // Any MessageText containing "success", in any case, moves on with the
                    // uppercased flow as the tag, e.g. "ba" becomes "BA". Any other text is shown
                    // as the error on both the name label and the mobile field.
                    if (text!!.contains("success", true)) {
                        onFragmentInteractionListener?.onFragmentInteraction(this, flow.toUpperCase())
                    } else {
                        requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.text = text
                        requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView?>(R.id.mob_in)?.error = text
                    }
                }
            } catch (e: Exception) {
                // If parsing fails, a system error is shown when the device is online; otherwise
                // the internet-problem path runs.
                if (hasInternetConnectivity()) onFragmentInteractionListener?.onSystemError("Uh Oh!", "Server did not respond as expected.")
                else onInternetProblem()
            }
        } else if (data is Boolean) {
            // True means the name matched, so an OTP is requested for the stored mobile and card
            // numbers.
            if (data) {
                loadingFragment()
                val details = MainApplication.importantApiResult as MemberDetails
                details.otpMethod = "mobile"
                viewModel.generateOtp(details.mobileNumber, details.cardNumber)
            } else {
                // A server message stored in GlobalData under "message" replaces the default
                // mismatch text.
                var text = "Name on Card does not match"
                if (GlobalData.hasData("message")) text = GlobalData.getData("message") as String

                requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.text = text
                requireView().findViewById<TextView?>(R.id.card_name_input_layout)?.visibility = View.VISIBLE
                requireView().findViewById<TextView?>(R.id.mob_in)?.error = text
            }
        }
    }

    companion object {
        /**
         * Returns a fragment with the empty default flow, so callers must set flow afterwards when
         * another branch is wanted.
         */
        @JvmStatic fun newInstance() = EnterCardNameFragment()
    }
}
