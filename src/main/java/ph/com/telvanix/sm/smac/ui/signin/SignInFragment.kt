/*
 * Drives the sign-in screen: it checks the email and password fields as the user types, and sends
 * either those credentials or a social identity through SignInViewModel. The social identity comes
 * from Facebook or Google sign-in. Every server reply comes back through the view model's response
 * LiveData into onResponseReceived, which routes on FunctionCode and MessageText. A successful
 * social reply carries registered credentials, which are sent again as a plain email and password
 * sign-in, so one social sign-in makes two requests. Consecutive failed password sign-ins are
 * counted per email, and the third one marks that email as blocked in GlobalData and shows the
 * hotline dialog.
 */
package ph.com.telvanix.sm.smac.ui.signin

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.DefaultAudience
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.material.textfield.TextInputEditText

import org.apache.commons.lang3.StringUtils
import org.jetbrains.anko.alert
import org.json.JSONException
import org.json.JSONObject

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.base.WebViewFragment
import ph.com.telvanix.sm.smac.ui.register.CallHotlineFragment
import ph.com.telvanix.sm.smac.ui.util.EditTextValidator
import ph.com.telvanix.smac.core.ui.ErrorDialog

/**
 * Request code that tells the Google sign-in result apart from Facebook's in onActivityResult.
 */
private const val REQ_GOOGLE_SIGN_IN = 51
/**
 * Argument keys written by newInstance(email, password) and read back in onActivityCreated.
 */
private const val ARG_USERNAME = "email"
private const val ARG_PASSWORD = "password"

class SignInFragment : BaseFragment() {

    /**
     * Failed LOG replies counted for lastFailedEmail; set back to zero by a successful LOG or by a
     * failure for a different email.
     */
    private var loginAttemptCount: Int = 0
    /**
     * Email field text at the last failed LOG reply, compared on the next failure to decide
     * whether the count goes on or restarts.
     */
    private var lastFailedEmail: String? = null

    private lateinit var fbCallBackManager: CallbackManager
    private lateinit var fbLoginManager: LoginManager
    private lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Assigned in onActivityCreated, which also wires every button that leads to execute, so the
     * sign-in callbacks find it set.
     */
    private lateinit var viewModel: SignInViewModel

    companion object {
        fun newInstance(): SignInFragment {
            return SignInFragment()
        }

        /**
         * The arguments prefill both fields, and onActivityCreated then clicks the login button
         * itself, so this instance signs in without user input.
         */
        fun newInstance(email: String, password: String): SignInFragment {
            val bundle = Bundle()
            bundle.putString(ARG_USERNAME, email)
            bundle.putString(ARG_PASSWORD, password)

            val fragment = SignInFragment()
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reports a page view on each creation of the fragment.
        MainApplication.getInstance()?.firePageView("SMAC01")

        // The callback manager must exist before registerCallback; onActivityResult forwards
        // non-Google results to it, which is how fbCallback gets called.
        fbCallBackManager = CallbackManager.Factory.create()
        fbLoginManager = LoginManager.getInstance()
        // The rerequest auth type makes Facebook ask again for permissions the user declined
        // before, such as email.
        fbLoginManager.setAuthType("rerequest")
        fbLoginManager.defaultAudience = DefaultAudience.NONE
        // Uses the installed Facebook app when possible and falls back to the web dialog
        // otherwise.
        fbLoginManager.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
        fbLoginManager.registerCallback(fbCallBackManager, fbCallback)

        // Configure sign-in to request the user's email address.
        val gso = GoogleSignInOptions.Builder()
            .requestEmail()
            .build()

        // The same client serves the Google button and handleSignInResult, which revoke access
        // before and after each attempt.
        googleSignInClient = GoogleSignIn.getClient(requireContext(), gso)
    }

    /**
     * Property initializers run at construction, so this object already exists when onCreate
     * registers it, although it is declared below onCreate.
     */
    private val fbCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(accessToken: LoginResult?) {
            newFbMeRequest(accessToken)
        }

        override fun onCancel() {
            alert("User has cancelled the operation")
        }

        override fun onError(exception: FacebookException) {
            // Network failures are recognised only by text in the exception's string form; any
            // other error gets a plain alert.
            if (exception.toString().contains("connection_failure", true) ||
                exception.toString().contains("net::", true)) {
                requireView().findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
                // Try again hides the offline view and clicks the Facebook button, which logs out
                // and starts the whole Facebook sign-in again.
                requireView().findViewById<TextView>(R.id.try_again_button).setOnClickListener {
                    requireView().findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.fb_login_button).callOnClick()
                }
            } else {
                alert("Unable to log in with Facebook")
            }

        }
    }

    fun newFbMeRequest(accessToken: LoginResult?) {
        // The lambda runs when the Graph reply arrives; a null object skips every step inside it.
        val request = GraphRequest.newMeRequest(accessToken?.accessToken) { `object`, _ ->
            `object`?.let { jObj ->
                var email = jObj.optString("email")
                // Fall back to an id-based address when Facebook does not share the email
                if (StringUtils.isBlank(email)) {
                    email = "${jObj.optString("id")}@fb.com"
                }
                // Stored under current_fb_user_email in GlobalData; nothing in this fragment reads
                // it back.
                GlobalData.addData("current_fb_user_email", email)

                // Three arguments select the social request in the view model; 01 travels as its
                // SocNetLink, and the empty password is not sent.
                viewModel.execute<Any>(email, "", "01")
                // Ends the Facebook session once the email is taken; the button also logs out
                // before each new login.
                fbLoginManager.logOut()
            }
        }

        // Asks the Graph API for only id and email, the two fields the callback reads.
        val parameters = Bundle(1)
        parameters.putString("fields", "id,email")
        request.parameters = parameters
        request.executeAsync()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_signin, container, false)
    }

    /**
     * Wires every control and text watcher before applying the prefill arguments; the order
     * matters because setText fires the watchers and the automatic click reads the fields back.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val email = arguments?.getString(ARG_USERNAME)
        val password = arguments?.getString(ARG_PASSWORD)

        viewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)

        // Replies reach onResponseReceived only while the view lifecycle is active.
        viewModel.response.observe(viewLifecycleOwner, Observer {
            onResponseReceived(it)
        })

        requireView().findViewById<TextView>(R.id.login_button).setOnClickListener {
            val isEmailNotBlank = EditTextValidator.isInputNotBlank(
                requireView().findViewById(R.id.textinput_login_email),
                "Email address is required",
                requireView().findViewById<TextView>(R.id.email_address_in)
            )

            // The format check runs only when the email is not blank, so a blank field gets just
            // the required message; the password check always runs, so both fields can report at
            // once.
            val isEmailValidFormat = isEmailNotBlank && EditTextValidator.isValidEmail(
                requireView().findViewById(R.id.textinput_login_email),
                getString(R.string.error_email_invalid),
                requireView().findViewById<TextView>(R.id.email_address_in)
            )

            val isPasswordNotBlank = EditTextValidator.isInputNotBlank(
                requireView().findViewById(R.id.textinput_login_password),
                "Password is required",
                requireView().findViewById<TextView>(R.id.password_in)
            )


            if (isEmailValidFormat && isPasswordNotBlank)
            {
                val currentEmail = requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text
                if (GlobalData.getData("$currentEmail-blocked") != null) {
                    showHotline()
                    return@setOnClickListener
                }

                // Shows the loading state that onResponseReceived clears first when the reply
                // arrives.
                loadingFragment()
                val emailLogin = requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text.toString()
                val passwordLogin = requireView().findViewById<TextInputEditText>(R.id.textinput_login_password).text.toString()
                // Two arguments select the email and password request in the view model.
                viewModel.execute<Any>(emailLogin, passwordLogin)
            }
        }

        requireView().findViewById<TextView>(R.id.become_member_button).setOnClickListener {
            if (hasInternetConnectivity())
            {
                launchUrl("https://stage.rewards.example/application_form")
            } else {
                onInternetProblem()
            }
        }

        requireView().findViewById<TextView>(R.id.register_button).setOnClickListener {
            // Only the action string is reported; the host decides what register, forgot_email and
            // forgot_password lead to.
            onFragmentInteractionListener?.onFragmentInteraction(this, "register")
        }

        requireView().findViewById<TextView>(R.id.forgot_email_button)?.setOnClickListener {
            onFragmentInteractionListener?.onFragmentInteraction(this, "forgot_email")
        }
        requireView().findViewById<TextView>(R.id.forgot_password_button).setOnClickListener {
            onFragmentInteractionListener?.onFragmentInteraction(this, "forgot_password")
        }

        requireView().findViewById<Button>(R.id.fb_login_button).setOnClickListener {
            // Logs out any earlier Facebook session and then asks for the email permission again;
            // the result returns through onActivityResult to fbCallback.
            fbLoginManager.logOut()
            fbLoginManager.logInWithReadPermissions(this, listOf("email"))
        }

        requireView().findViewById<Button>(R.id.google_login_button).setOnClickListener {
            // Access is revoked before each attempt and again after a successful one in
            // handleSignInResult.
            googleSignInClient.revokeAccess()

            val signInIntent = googleSignInClient.signInIntent
            // The result comes back to onActivityResult under REQ_GOOGLE_SIGN_IN.
            startActivityForResult(signInIntent, REQ_GOOGLE_SIGN_IN)
        }

        // Local state captured by the toggle below; it starts as hidden and flips on each tap.
        var passwordHidden = true
        requireView().findViewById<ImageView>(R.id.show_password)?.setOnClickListener {
            // HideReturnsTransformationMethod shows the password as plain text and
            // PasswordTransformationMethod masks it again; the icon swaps to match each state.
            if (passwordHidden) {
                requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                    ?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                passwordHidden = false
                requireView().findViewById<ImageView>(R.id.show_password)
                    ?.setImageResource(R.drawable.hide_password_icon)
            } else {
                requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                    ?.transformationMethod = PasswordTransformationMethod.getInstance()
                passwordHidden = true
                requireView().findViewById<ImageView>(R.id.show_password)
                    ?.setImageResource(R.drawable.show_password_icon)

            }
        }

        // Captured before any typing so the hint can be put back when the field is emptied.
        val originalEmailHint = requireView().findViewById<TextInputEditText>(R.id.textinput_login_email)?.hint
        requireView().findViewById<TextInputEditText>(R.id.textinput_login_email)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Runs on every change to the email field, including setText from the prefill
                // below, and clears the old error and hint first.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<TextView>(R.id.email_address_in)?.error = null
                    requireView().findViewById<TextView>(R.id.email_address_in)?.hint = null

                    // The forgot email button is hidden while the field has text and shown again
                    // once it is empty.
                    requireView().findViewById<TextView>(R.id.forgot_email_button)?.apply {
                        visibility = if (requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text!!.isNotEmpty()) {
                            View.INVISIBLE
                        } else {
                            View.VISIBLE
                        }
                    }

                    // In this watcher only the email blank check passes a message; the format and
                    // password checks pass null.
                    val isEmailNotBlank = EditTextValidator.isInputNotBlank(
                        requireView().findViewById(R.id.textinput_login_email),
                        "Email address is required",
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    )

                    val isEmailValidFormat = isEmailNotBlank && EditTextValidator.isValidEmail(
                        requireView().findViewById(R.id.textinput_login_email),
                        null,
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    )

                    val isPasswordNotBlank = EditTextValidator.isInputNotBlank(
                        requireView().findViewById(R.id.textinput_login_password),
                        null,
                        requireView().findViewById<TextView>(R.id.password_in)
                    )


                    requireView().findViewById<TextView>(R.id.login_button)?.setEnabled(isEmailValidFormat && isPasswordNotBlank)
                    // The field's own hint is removed while it holds text and restored from
                    // originalEmailHint when it is empty.
                    if (requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text!!.isNotEmpty())
                        requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).hint = null
                    else
                        requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).hint = originalEmailHint
                }
            })

        val originalPasswordHint = requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)?.hint
        requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                // Mirrors the email watcher: while the password has text the show-password icon
                // appears and the forgot password button hides, and the reverse when it is empty.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    requireView().findViewById<TextView>(R.id.password_in)?.error = null
                    requireView().findViewById<TextView>(R.id.password_in)?.hint = null

                    if (requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                            .text!!.isNotEmpty()
                    ) {
                        requireView().findViewById<ImageView>(R.id.show_password)?.visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.forgot_password_button)?.apply {
                            visibility = View.INVISIBLE
                        }
                    } else {
                        requireView().findViewById<ImageView>(R.id.show_password)?.visibility =
                            View.INVISIBLE
                        requireView().findViewById<TextView>(R.id.forgot_password_button)?.apply {
                            visibility = View.VISIBLE
                        }
                    }

                    val isEmailNotBlank = EditTextValidator.isInputNotBlank(
                        requireView().findViewById(R.id.textinput_login_email),
                        null,
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    )

                    val isEmailValidFormat = isEmailNotBlank && EditTextValidator.isValidEmail(
                        requireView().findViewById(R.id.textinput_login_email),
                        null,
                        requireView().findViewById<TextView>(R.id.email_address_in)
                    )

                    // Here only the password blank check passes a message, so erasing the password
                    // marks it as required while the email checks stay silent.
                    val isPasswordNotBlank = EditTextValidator.isInputNotBlank(
                        requireView().findViewById(R.id.textinput_login_password),
                        "Password is required",
                        requireView().findViewById<TextView>(R.id.password_in)
                    )


                    requireView().findViewById<TextView>(R.id.login_button)?.apply {
                        setEnabled(isEmailValidFormat && isPasswordNotBlank)
                    }

                    if (requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                            .text!!.isNotEmpty()
                    )
                        requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                            .hint = null
                    else
                        requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                            .hint = originalPasswordHint
                }
            })

        // setText fires the watchers above, so prefilled values also update the error views and
        // the login button.
        if (email != null) {
            requireView().findViewById<TextInputEditText>(R.id.textinput_login_email)?.setText(
                email
            )
        }

        if (password != null) {
            requireView().findViewById<TextInputEditText>(R.id.textinput_login_password)
                ?.setText(password)
        }

        // With both values given the login click handler runs at once and reads them from the
        // fields; otherwise the from_prefs_sign_bg layout is hidden.
        if (email != null && password != null) {
            requireView().findViewById<TextView>(R.id.login_button)?.performClick()
        } else {
            requireView().findViewById<RelativeLayout>(R.id.from_prefs_sign_bg)?.visibility = View.GONE
        }

        // Checked once after wiring; retry repeats the same check.
        if (!hasInternetConnectivity())
            onInternetProblem()
    }

    /**
     * Reports the problem again only while still offline; once connected it does nothing.
     */
    override fun retry() {
        if (!hasInternetConnectivity())
            onInternetProblem()
    }

    /**
     * Pushes the web view only when the host activity implements TransactionalFragment; otherwise
     * the call has no effect.
     */
    fun loginToWebsites() {
        val fragment = WebViewFragment.newInstance("https://stageweb.rewards.example/")
        if (activity is TransactionalFragment)
            (activity as TransactionalFragment).addToBackStack(fragment)
    }

    /**
     * Receives each value the view model posts: either the server data or the exception its task
     * caught.
     */
    override fun onResponseReceived(data: Any?) {
        // Cleared first so every outcome, the catch path included, ends the loading state.
        doneLoadingFragment()
        try {
            // A value that is not JSON object text, such as an exception's string form, throws
            // JSONException here and lands in the catch below; so does any getString on a missing
            // key.
            val rootObject = JSONObject(data.toString())

            val functionCode = rootObject.getString("FunctionCode")
            val messageText = rootObject.getString("MessageText")
            if ("Success".equals(messageText, true)) {
                if ("LOG".equals(functionCode, true)) {
                    // A successful sign-in clears the failure count and the remembered email.
                    loginAttemptCount = 0
                    lastFailedEmail = null
                    if (rootObject.has("MemberDetails")) {
                        val loginEmail = rootObject.getString("Email")
                        // The reply's Email goes to the host as the action string, and the raw
                        // reply is kept in GlobalData under loaded_login_json_string.
                        onFragmentInteractionListener!!.onFragmentInteraction(this, loginEmail)

                        GlobalData.addData("loaded_login_json_string", data as String)
                    } else {
                        // A success without MemberDetails still does not sign in: a primary card
                        // beginning with the prefix checked below gets the dialog offering the
                        // website, and a missing or any other card gets the generic error under
                        // the password field.
                        val loginDetails = rootObject.optJSONObject("LoginDetails")
                        val primaryCard = loginDetails?.optString("PrimaryCard")
                        if (primaryCard.isNullOrEmpty()) {
                            setErrorMessageAndDefaultDrawable(
                                "We're experiencing problems with signing in your account",
                                requireView().findViewById(R.id.password_in)
                            )
                        } else if (primaryCard.startsWith("88805128")) {
                            alertBdoNotAllowed()
                        } else {
                            setErrorMessageAndDefaultDrawable(
                                "We're experiencing problems with signing in your account",
                                requireView().findViewById(R.id.password_in)
                            )
                        }
                    }
                } else if ("LOGSOCNET".equals(functionCode, true)) {
                    // A successful social reply carries registered credentials; they are checked
                    // against the block marker and then sent as a regular sign-in, whose reply
                    // returns here as LOG.
                    val loginDetailsObj = rootObject.getJSONObject("LoginDetails")
                    val regEmail = loginDetailsObj.getString("RegEmail")
                    val regPass = loginDetailsObj.getString("RegPass")

                    if (GlobalData.getData("$regEmail-blocked") != null) {
                        showHotline()
                        return
                    }

                    loadingFragment()
                    viewModel.execute<Any>(regEmail, regPass)
                }
            } else {
                if ("LOG".equals(functionCode, true)) {
                    // The email field text identifies the attempt, so the count follows what is
                    // typed rather than what the reply names.
                    val attemptEmail = requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text.toString()
                    if (attemptEmail != lastFailedEmail) {
                        lastFailedEmail = attemptEmail
                        loginAttemptCount = 0
                    }
                    loginAttemptCount++
                    if (loginAttemptCount >= 3) {
                        showHotline()
                        val currentEmail = requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).text
                        // The login button and the LOGSOCNET branch check this marker before
                        // sending any new request for the email.
                        GlobalData.addData("$currentEmail-blocked", true)

                        return
                    }

                    // Message priority: the stored ERROR-400-03 text, then the stored SMACAPI-2037
                    // text, else Error: followed by the reply's MessageCode, for example Error:
                    // X1.
                    var errorMessage = if (GlobalData.hasData("ERROR-400-03"))
                        GlobalData.getData("ERROR-400-03") as String
                    else if (GlobalData.hasData("SMACAPI-2037"))
                        GlobalData.getData("SMACAPI-2037") as String
                    else
                        "Error: ${rootObject.getString("MessageCode")}"

                    val messageCode = rootObject.getString("MessageCode")
                    // For SMACAPI-2020 its own stored text wins when present; a missing entry
                    // keeps the message chosen above.
                    if (messageCode == "SMACAPI-2020") {
                        errorMessage = GlobalData.getData(messageCode) as String? ?: errorMessage
                    }

                    setErrorMessageAndDefaultDrawable(
                        errorMessage,
                        requireView().findViewById(R.id.password_in)
                    )
                } else if ("LOGSOCNET".equals(functionCode, true)) {
                    val messageCode = rootObject.getString("MessageCode")
                    // The stored text for the code is preferred, with the server's MessageText as
                    // fallback.
                    val error = GlobalData.getData(messageCode) as String? ?: messageText
                    ErrorDialog.newInstance(error).show(childFragmentManager, null)
                }
            }
        } catch (ex: JSONException) {
            // Malformed replies and exceptions from the request both end here, and are told apart
            // only by current connectivity.
            if (hasInternetConnectivity())
                onFragmentInteractionListener?.onSystemError(
                    "Uh Oh!",
                    "The server cannot process your request at the moment. " +
                            "It might be down or having some issues. Please try again later."
                )
            else
                onInternetProblem()
        }
    }

    /**
     * Shown on the third consecutive failure and whenever a blocked email tries again; it is
     * attached to this fragment's child fragment manager.
     */
    private fun showHotline()
    {
        val childFragmentManager = childFragmentManager
        val callHotlineDialog = CallHotlineFragment()
        callHotlineDialog.whiteCallFragmentPopup = true
        callHotlineDialog.secondLabel = resources.getString(R.string.login_attempts_header)
        callHotlineDialog.show(childFragmentManager, "callhotline")
    }

    /**
     * Does nothing when the fragment has no activity; the Facebook and Google callbacks use it for
     * their failures.
     */
    fun alert(messageText: String) {
        activity?.alert {
            message = messageText
            positiveButton("DISMISS") { it.dismiss() }
        }?.show()
    }

    /**
     * Shown for the card prefix refused in onResponseReceived; its continue button opens the
     * website through loginToWebsites.
     */
    private fun alertBdoNotAllowed() {
        activity?.alert {
            message =
                "Acme app is exclusive only to Acme and Acme Prestige Cards. " +
                        "You may view your BDO Rewards Card details by logging into www.rewards.example"
            positiveButton("CONTINUE TO WEBSITES") {
                loginToWebsites()
                it.dismiss()
            }
            negativeButton("DISMISS") { it.dismiss() }
        }?.show()
    }

    /**
     * Needs the view to exist, since requireView throws otherwise; setting the text also fires the
     * email watcher.
     */
    fun setEmail(email: String?) {
        requireView().findViewById<TextInputEditText>(R.id.textinput_login_email).setText(email)
    }

    /**
     * Google results are handled here without calling super; every other request code goes to the
     * Facebook callback manager, which drives fbCallback, and then to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_GOOGLE_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            fbCallBackManager.onActivityResult(requestCode, resultCode, data)
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * On success the account email goes out as a social request tagged 02 and access is revoked at
     * once; a failure shows the retry view for status code 7 and an alert otherwise.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        if (completedTask.isSuccessful)
        {
            val account = completedTask.result
            val email = account!!.email
            viewModel.execute<Any>(email, "", "02")

            googleSignInClient.revokeAccess()
        } else {
            // Status code 7 is a network error: offer a retry instead of an alert
            if (completedTask.exception is ApiException && (completedTask.exception as ApiException).statusCode == 7) {
                requireView().findViewById<View>(R.id.no_internet_view).visibility = View.VISIBLE
                // Try again hides the offline view and clicks the Google button, which revokes
                // access and starts a new sign-in intent.
                requireView().findViewById<TextView>(R.id.try_again_button).setOnClickListener {
                    requireView().findViewById<View>(R.id.no_internet_view).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.google_login_button).callOnClick()
                }
            } else {
                alert("Unable to log in with Google")
            }
        }
    }
}
