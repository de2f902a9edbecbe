/*
 * Runs the registration step that collects email, mobile number and password, checks them, and
 * submits the email through SignInViewModel. On a valid submit the values are written into the
 * MemberDetails object returned by MainApplication.getImportantApiResult(), which also prefills
 * the form when the view is set up. The response is observed before any click can fire and is
 * handled in onResponseReceived. A reply whose MessageText is not "Success" and whose MessageCode
 * is SMACAPI-2004 moves the flow on. Any other non-success reply shows an "already registered"
 * alert, and unparseable data becomes a server or connectivity error.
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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import kotlinx.android.synthetic.main.fragment_add_password.*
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

class AddPasswordFragment : RegisterFragment() {
    companion object {

        @JvmStatic
        fun newInstance(): AddPasswordFragment {

            return AddPasswordFragment()

        }

    }

    private lateinit var signInViewModel: SignInViewModel
    /**
     * True while show_password has the password field masked; each click flips it together with
     * the transformation and icon.
     */
    var passwordHidden = true
    var confirmPasswordHidden = true

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_password, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The ViewModel is scoped to this fragment, and observing with viewLifecycleOwner stops
        // callbacks once the view is destroyed.
        signInViewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
        signInViewModel.response.observe(viewLifecycleOwner, Observer<Any> { response -> onResponseReceived(response) })

        continue_button?.setOnClickListener {
            // Clicks do nothing unless the shared result is a MemberDetails.
            if (MainApplication.getImportantApiResult() is MemberDetails) {
                var details = MainApplication.getImportantApiResult() as? MemberDetails
                var emailIn = "" + textinput_login_email?.text
                // The country prefix is added back to the digits typed, so "9171234567" becomes
                // "+639171234567", the reverse of the stripping done when prefilling.
                var mobileIn = "+63" + textinput_mobile?.text
                var password = textinput_password?.text?.toString()
                // Because && short-circuits, the email format check runs only when the field is
                // not blank, so one error at a time is shown.
                val isEmailOK = EditTextValidator.isInputNotBlank(textinput_login_email, "Email is required", email_address_in) &&
                        EditTextValidator.isValidEmail(textinput_login_email, "Enter a valid email", email_address_in)

                val isMobileOK = EditTextValidator.isInputNotBlank(textinput_mobile, "Mobile number is required", mob_in)
                val isPasswordOK = EditTextValidator.isValidPassword(textinput_password, inputLayout_password)

                // All three validators run before they are combined, so every failing field shows
                // its own error on one click.
                var areAllOK = isEmailOK && isMobileOK && isPasswordOK

                if (areAllOK) {
                    // The mismatch check runs only after the other checks pass, and passing false
                    // makes the comparison case-sensitive.
                    if (!password.equals(textinput_confirm_password?.text?.toString(), false)) {
                        setErrorMessageAndDefaultDrawable(getString(R.string.error_password_mismatch), inputLayout_confirm_password)
                        areAllOK = false
                    }
                }

                if (areAllOK) {
                    loadingFragment()
                    // The fields are set on the object returned by getImportantApiResult, so later
                    // readers of that object see the entered values.
                    if (details != null) {
                        details.email = emailIn
                        details.mobileNumber = mobileIn
                        details.password = password
                    }
                    // The result comes back asynchronously through the response observer
                    // registered above, not as a return value.
                    signInViewModel.execute<Any>(emailIn, "");
                }
            }
        }
        if (MainApplication.getImportantApiResult() != null && MainApplication.getImportantApiResult() is MemberDetails) {
            val details = MainApplication.getImportantApiResult() as MemberDetails
            label1?.text = "Hi, ${details.name.firstName}!"
            // The prefilled email is lowercased before it is shown.
            textinput_login_email?.setText(details.email.toLowerCase())
            // Show the number without the country prefix or leading zero
            var mobile = details.mobileNumber
            // Both "+639171234567" and "09171234567" are shown as "9171234567".
            if (mobile.startsWith("+63")) mobile = mobile.substring(3)
            else if (mobile.startsWith("0")) mobile = mobile.substring(1)
            textinput_mobile?.setText(mobile)
        }


        WebContentUtils.setupConsentView(i_agree_check, R.string.action_next)


        val passwordWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // This only clears the error once the field passes validation.
                if (EditTextValidator.isValidPassword(textinput_password, inputLayout_password)) {
                    setErrorMessageAndDefaultDrawable(null, inputLayout_password)
                }
            }
        }


        val confirmPasswordWatcher: TextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The confirm watcher uses the same password rule, not a match check. A mismatch
                // error is cleared as soon as the confirm text is valid on its own.
                if (EditTextValidator.isValidPassword(textinput_confirm_password, inputLayout_confirm_password)) {
                    setErrorMessageAndDefaultDrawable(null, inputLayout_confirm_password)
                }
            }
        }


        textinput_password?.addTextChangedListener(passwordWatcher)
        textinput_confirm_password?.addTextChangedListener(confirmPasswordWatcher)
        // Switching transformation methods shows or masks the text without changing its content.
        show_password?.setOnClickListener {
            if (passwordHidden) {
                textinput_password?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordHidden = false
                show_password?.setImageResource(R.drawable.hide_password_icon)
            } else {
                textinput_password?.transformationMethod = PasswordTransformationMethod.getInstance()
                passwordHidden = true
                show_password?.setImageResource(R.drawable.show_password_icon)
            }
        }
        show_confirm_password?.setOnClickListener {
            if (confirmPasswordHidden) {
                textinput_confirm_password?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                confirmPasswordHidden = false
                show_confirm_password?.setImageResource(R.drawable.hide_password_icon)
            } else {
                textinput_confirm_password?.transformationMethod = PasswordTransformationMethod.getInstance()
                confirmPasswordHidden = true
                show_confirm_password?.setImageResource(R.drawable.show_password_icon)
            }
        }
    }

    override fun onResponseReceived(data: Any?) {
        // The loading state is dismissed first, whatever the outcome.
        doneLoadingFragment()
        try {
            // The "$data" template turns null into "null", which fails to parse and goes to the
            // catch branch.
            var jsonObject = JSONObject("$data")
            // MessageText is compared case-insensitively. A "Success" reply leads to no further
            // action here.
            if (!"Success".equals(jsonObject.getString("MessageText"), true)) {
                // Code SMACAPI-2004 moves the flow forward by notifying the listener with an empty
                // string.
                if ("SMACAPI-2004".equals(jsonObject.getString("MessageCode"))) {
                    onFragmentInteractionListener?.onFragmentInteraction(this, "")
                } else {
                    // Every other non-success code is treated as an email that is already
                    // registered.
                    this.activity?.alert {
                        message = "It looks like your email address is already registered. Please enter another email address.\n"
                        positiveButton("Try Another Email") { it.dismiss() }
                        negativeButton("Log In") {
                            it.dismiss()
                            val transactionA = activity
                            // Sign-in is pushed only when the host activity implements
                            // TransactionalFragment.
                            if (transactionA is TransactionalFragment) {
                                transactionA.addToBackStack(SignInFragment.newInstance())
                            }
                        }
                        show()
                    }
                }

            }
        } catch (je: JSONException) {
            // This branch handles JSON failures, including a missing MessageText or MessageCode
            // key, because getString throws JSONException. The connectivity check decides between
            // a server error and an internet-problem message.
            if (hasInternetConnectivity()) onFragmentInteractionListener?.onSystemError("Uh Oh!", "The server cannot process your request at the moment. It might be down or having some issues. Please try again later.")
            else onInternetProblem()
        }
    }
}
