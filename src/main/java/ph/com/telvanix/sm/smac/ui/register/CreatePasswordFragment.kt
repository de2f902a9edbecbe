/*
 * Handles the registration step where the user confirms an email and mobile number and chooses a
 * password. When the activity is created, the fragment fills the email and mobile fields from the
 * MemberDetails held in MainApplication.importantApiResult and sets up text watchers and show/hide
 * toggles for both password fields. Tapping continue validates the inputs and writes them back
 * into that shared MemberDetails. It then shows loading and calls SignInViewModel.execute. The
 * view model's response LiveData feeds onResponseReceived, which ends loading and then either
 * advances the flow, shows an alert, or reports a server or network error.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import org.jetbrains.anko.alert
import org.json.JSONException
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment
import ph.com.telvanix.sm.smac.ui.signin.SignInViewModel
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.smac.core.ui.WebContentUtils

class CreatePasswordFragment : RegisterFragment() {

    /**
     * Assigned in onActivityCreated; being lateinit, any use before that throws.
     */
    private lateinit var signInViewModel: SignInViewModel

    /**
     * Tracks whether the password field is masked; starts true, so the first tap on show_password
     * reveals the text.
     */
    var passwordHidden: Boolean = true
    var confirmPasswordHidden: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Scoped to this fragment through ViewModelProviders.of(this), so the view model outlives
        // configuration changes of this fragment only.
        signInViewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
        // Observed with viewLifecycleOwner so the observer is removed when the view is destroyed
        // and never calls into a dead view.
        signInViewModel.response.observe(viewLifecycleOwner, Observer { onResponseReceived(it) })
        requireView().findViewById<TextView>(R.id.continue_button)?.setOnClickListener {
            // Read at click time; if it is not a MemberDetails the tap does nothing at all.
            val memberDetails = MainApplication.importantApiResult
            if (memberDetails is MemberDetails) {
                val email =
                    requireView().findViewById<EditText>(R.id.textinput_login_email)?.text.toString()
                // Re-adds the country code that the prefill below strips, so a stored
                // "+639123456789" shows as "9123456789" and is saved back as "+639123456789".
                val mobileNumber =
                    "+63" + requireView().findViewById<TextView>(R.id.textinput_mobile)?.text.toString()
                val password =
                    requireView().findViewById<TextInputEditText>(R.id.textinput_password)?.text?.toString()
                var doneVerifying = true
                // The || chain short-circuits: blank check, then email format, then password rule,
                // so once one check fails the later validators are not called.
                if (!EditTextValidator.isInputNotBlank(
                        requireView().findViewById(R.id.textinput_login_email), "Email is required",
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    ) ||
                    !EditTextValidator.isValidEmail(
                        requireView().findViewById(R.id.textinput_login_email),
                        "Enter a valid email",
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    ) ||
                    !EditTextValidator.isValidPassword(
                        requireView().findViewById(
                            R.id.textinput_password
                        ), requireView().findViewById(R.id.inputLayout_password)
                    )
                ) {
                    doneVerifying = false
                }

                if (doneVerifying) {
                    val confirmPassword =
                        requireView().findViewById<TextInputEditText?>(R.id.textinput_confirm_password)
                            ?.text?.toString()
                    // Reached only if the earlier checks passed; both values are nullable, and
                    // equals treats two nulls as matching.
                    if (!password.equals(confirmPassword)) {
                        setErrorMessageAndDefaultDrawable(
                            "Your password don't match",
                            requireView().findViewById(R.id.inputLayout_confirm_password)
                        )
                        doneVerifying = false
                    }
                }

                if (doneVerifying) {
                    // Loading is shown before the request; onResponseReceived dismisses it
                    // whatever the outcome.
                    loadingFragment()
                    memberDetails.email = email
                    memberDetails.mobileNumber = mobileNumber
                    memberDetails.password = password
                    // Passes the email and an empty string; the result arrives later through the
                    // observer registered above.
                    signInViewModel.execute<Any>(email, "")
                }
            }
        }
        val memberDetails = MainApplication.importantApiResult
        if (memberDetails is MemberDetails) {
            // The !! throws if MemberDetails has no email; the value is shown lowercased.
            requireView().findViewById<EditText?>(R.id.textinput_login_email)
                ?.setText(memberDetails.email!!.toLowerCase())
            // The mobile field shows the number without the country code or leading zero
            var mobileNumber = memberDetails.mobileNumber!!
            // Only one prefix is removed: "+639123456789" and "09123456789" both become
            // "9123456789", while anything else is shown unchanged.
            if (mobileNumber.startsWith("+63")) {
                mobileNumber = mobileNumber.substring(3)
            } else if (mobileNumber.startsWith("0")) {
                mobileNumber = mobileNumber.substring(1)
            }
            (requireView().findViewById(R.id.textinput_mobile) as TextView?)?.text =
                mobileNumber
        }
        WebContentUtils.setupConsentView(
            requireView().findViewById(R.id.i_agree_check),
            R.string.action_next
        )

        // Clears the password layout's error once the text passes isValidPassword, so a stale
        // error disappears while typing.
        val passwordWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (EditTextValidator.isValidPassword(
                        requireView().findViewById(R.id.textinput_password),
                        requireView().findViewById(
                            R.id.inputLayout_password
                        )
                    )
                ) {
                    setErrorMessageAndDefaultDrawable(
                        null,
                        requireView().findViewById(R.id.inputLayout_password)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        }

        // Checks the confirm field against the password rule only; matching it with the password
        // field happens only on continue.
        val confirmPasswordWatcher: TextWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (EditTextValidator.isValidPassword(
                        requireView().findViewById(R.id.textinput_confirm_password),
                        requireView().findViewById(R.id.inputLayout_confirm_password)
                    )
                ) {
                    setErrorMessageAndDefaultDrawable(
                        null,
                        requireView().findViewById(R.id.inputLayout_confirm_password)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        }
        requireView().findViewById<TextInputEditText>(R.id.textinput_password)
            ?.addTextChangedListener(passwordWatcher)
        requireView().findViewById<TextInputEditText>(R.id.textinput_confirm_password)
            ?.addTextChangedListener(confirmPasswordWatcher)
        // Flips between plain text (HideReturnsTransformationMethod) and masked text, and swaps
        // the icon to show the action the next tap will take.
        requireView().findViewById<ImageView>(R.id.show_password)?.setOnClickListener {

            if (passwordHidden) {
                requireView().findViewById<TextInputEditText>(R.id.textinput_password)
                    ?.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
                passwordHidden = false
                requireView().findViewById<ImageView>(R.id.show_password)
                    ?.setImageResource(R.drawable.hide_password_icon)
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textinput_password)
                    ?.transformationMethod =
                    PasswordTransformationMethod.getInstance()
                passwordHidden = true
                requireView().findViewById<ImageView>(R.id.show_password)
                    ?.setImageResource(R.drawable.show_password_icon)
            }
        }

        // Same toggle for the confirm field, using its own flag so both fields switch
        // independently.
        requireView().findViewById<ImageView>(R.id.show_confirm_password)
            ?.setOnClickListener {

                if (confirmPasswordHidden) {
                    requireView().findViewById<TextInputEditText>(R.id.textinput_confirm_password)
                        ?.transformationMethod =
                        HideReturnsTransformationMethod.getInstance()
                    confirmPasswordHidden = false
                    requireView().findViewById<ImageView>(R.id.show_confirm_password)
                        ?.setImageResource(R.drawable.hide_password_icon)
                } else {
                    requireView().findViewById<TextInputEditText>(R.id.textinput_confirm_password)
                        ?.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                    confirmPasswordHidden = true
                    requireView().findViewById<ImageView>(R.id.show_confirm_password)
                        ?.setImageResource(R.drawable.show_password_icon)
                }
            }
    }

    /**
     * Loading is ended first so the spinner never stays on, even if parsing throws.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        try {
            // A null response becomes the text "null", which JSONObject rejects, so it lands in
            // the JSONException branch.
            val obj = JSONObject(data.toString())
            // Compared case-insensitively; a success message leads to no further action here. A
            // missing MessageText or MessageCode key also throws JSONException.
            if (!"Success".equals(obj.getString("MessageText"), true)) {
                // Only this code advances the flow through the listener; any other non-success
                // code shows the already-registered alert.
                if (obj.getString("MessageCode") == "SMACAPI-2004") {
                    onFragmentInteractionListener?.onFragmentInteraction(this, "")
                } else {
                    activity?.alert {
                        message =
                            "It looks like your email address is already registered. Please enter another email address.\n"
                        positiveButton("Try Another Email") {
                            it.dismiss()
                        }
                        negativeButton("Log In") {
                            it.dismiss()
                            // Navigates only when the hosting activity implements
                            // TransactionalFragment; otherwise the dialog just closes.
                            activity.let {
                                if (it is TransactionalFragment) {
                                    it.addToBackStack(SignInFragment.newInstance())
                                }
                            }
                        }
                        show()
                    }
                }
            }
        } catch (ex: JSONException) {
            // A response that cannot be parsed is reported as a server error when connectivity
            // exists, and as a network problem otherwise.
            if (hasInternetConnectivity()) {
                onFragmentInteractionListener?.onSystemError(
                    "Uh Oh!",
                    "The server cannot process your request at the moment. It might be down or having some issues. Please try again later."
                )
            } else {
                onInternetProblem()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CreatePasswordFragment {
            return CreatePasswordFragment()
        }
    }
}
