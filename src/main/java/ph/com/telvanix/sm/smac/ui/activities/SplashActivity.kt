/*
 * Runs the pre-login flow: the splash and welcome screens, sign-in and a multi-step registration,
 * ending with a hand-off to MainActivity. onCreate picks the first screen from the extras that
 * MainActivity.clearSessionAndExit sets. onFragmentInteraction then moves between screens on the
 * strings fragments report, pushing each with addToBackStack, while a progress bar counts
 * registration steps up, and down again on back. A logged-in email from Prefs or a finished
 * sign-in is copied into GlobalData before MainActivity starts. It also sends the terms consent
 * after registration and asks for coarse location on window focus, though its location callback
 * discards the fixes.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.crashlytics.android.Crashlytics
import com.digitalanalytics.api.DigitalAnalytics
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.tl.uic.Tealeaf
import io.fabric.sdk.android.Fabric
import java.io.IOException
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ZxingUtil
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.OnFragmentInteractionListener
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.LocationDialog
import ph.com.telvanix.sm.smac.ui.accounts.NewMemberProfileFragment
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.customization.PreferencesFragment
import ph.com.telvanix.sm.smac.ui.register.AddPasswordFragment
import ph.com.telvanix.sm.smac.ui.register.CreatePasswordFragment
import ph.com.telvanix.sm.smac.ui.register.EnterCardNameFragment
import ph.com.telvanix.sm.smac.ui.register.EnterCardNumberFragment
import ph.com.telvanix.sm.smac.ui.register.Otp2Fragment
import ph.com.telvanix.sm.smac.ui.register.OtpFragment
import ph.com.telvanix.sm.smac.ui.register.ReferenceNumberGenerationFragment
import ph.com.telvanix.sm.smac.ui.register.RegisterFragment
import ph.com.telvanix.sm.smac.ui.register.ThankYouFragment
import ph.com.telvanix.sm.smac.ui.register.UpdateDetailsFragment
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment
import ph.com.telvanix.sm.smac.ui.splash.SplashFragment
import ph.com.telvanix.sm.smac.ui.splash.WelcomeFragment
import ph.com.telvanix.sm.smac.ui.util.Logger
import ph.com.telvanix.smac.accounts.ui.recovery.AccountRecoveryActivity
import ph.com.telvanix.smac.accounts.ui.recovery.EmailRecoveryActivity
import ph.com.telvanix.smac.core.ui.BaseActivity

/**
 * These request codes are matched only in this activity's own result callbacks.
 */
private const val REQ_GRANT_LOCATION = 4298
private const val REQ_RESOLVE_API_EXCEPTION = 20507

class SplashActivity : BaseActivity(), OnFragmentInteractionListener, TransactionalFragment, OnSuccessListener<LocationSettingsResponse>, OnFailureListener, LocationDialog.Listener {

    /**
     * The screen pushed before currentFragment. addToBackStack shifts it, and backing out to the
     * first screen clears both.
     */
    private var backFragment: Fragment? = null
    private var currentFragment: Fragment? = null
    /**
     * True when MainActivity opened this activity for registration or log-in, so backing out of
     * the first screen finishes it.
     */
    private var fromMain = false
    /**
     * The flow code chosen on the card-number screen, passed on to the card-name screen.
     */
    private var registrationFlow = ""
    override fun onFragmentLoading(event: FragmentInteractionEvent) {
        findViewById<View>(R.id.overlay_progress)?.visibility = View.VISIBLE
    }

    override fun onFragmentFinishLoading(event: FragmentInteractionEvent) {
        findViewById<View>(R.id.overlay_progress)?.visibility = View.INVISIBLE
    }

    override fun onInternetConnectionProblem() {
        onSystemError("Uh Oh", "Slow or no internet connection.\nPlease check your connection & try again.")
    }

    /**
     * Uses the no-internet view for every error and fills in the title and message. Try again
     * hides the view and calls retry on the container's fragment when it is a BaseFragment; any
     * other fragment is left as it is.
     */
    override fun onSystemError(errorTitle: String, errorMessage: String) {
        runOnUiThread(object:Runnable{
            override fun run() {

                val noInternetView = findViewById<View>(R.id.no_internet_view)
                noInternetView?.visibility = View.VISIBLE
                noInternetView?.findViewById<TextView>(R.id.error_title)?.text = errorTitle
                noInternetView?.findViewById<TextView>(R.id.error_message)?.text = errorMessage
                noInternetView?.findViewById<View>(R.id.try_again_button)?.setOnClickListener(object:View.OnClickListener{
                    override fun onClick(v: View?) {
                        noInternetView?.visibility = View.GONE
                        supportFragmentManager.findFragmentById(R.id.container).let {
                            if(it is BaseFragment){
                                it.retry()
                            }
                        }
                    }
                })

            }
        })
    }

    /**
     * Starts analytics, crash reporting and the notification channel before any layout is set. On
     * a fresh start the extras pick the first screen, checked in this order: create_account opens
     * card-number entry, log_in opens sign-in, log_out opens the welcome screen, and no extra
     * opens the splash screen. The first two return early with the action bar shown, which skips
     * the toolbar hide at the end. After recreation the FragmentManager restores the screens, and
     * only the toolbar setup runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DigitalAnalytics.startNewSession(this)
        Fabric.with(this, Crashlytics())
        createNotificationChannel()
        setContentView(R.layout.splash_activity)
        setSupportActionBar(findViewById(R.id.app_toolbar))
        if (savedInstanceState == null) {
            val backedOff = intent?.hasExtra("log_out")?:false
            val registration = intent?.hasExtra("create_account")?:false
            val signIn = intent?.hasExtra("log_in")?:false
            if(registration){
                fromMain = true
                attachEnterCardNumberFragment()
                showActionBar()
                supportActionBar?.title = ""
                // The up button on the toolbar works as back. The title stays empty.
                findViewById<ImageView>(R.id.up_button)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onBackPressed()
                    }
                })
                return
            }else if(signIn){
                fromMain = true
                attachLoginFragment()
                showActionBar()
                supportActionBar?.title = ""
                findViewById<ImageView>(R.id.up_button)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        onBackPressed()
                    }
                })
                return
            }else if(backedOff){
                // After a sign-out the splash screen is skipped, and welcome replaces the
                // container without a back-stack entry.
                currentFragment   = WelcomeFragment.newInstance()
                supportFragmentManager.beginTransaction().replace(R.id.container, currentFragment!!).commitNow()
            }else {
                currentFragment = SplashFragment.newInstance()
                supportFragmentManager.beginTransaction().replace(R.id.container, currentFragment!!).commitNow()
            }
        }
        supportActionBar?.title = ""
        findViewById<ImageView>(R.id.up_button)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
        supportActionBar?.hide()
        ZxingUtil.printHashKey(this)
    }

    override fun onPause() {
        super.onPause()
        Tealeaf.onPause(this, "SplashActivity")
    }

    override fun onResume() {
        super.onResume()
        Tealeaf.onResume(this, "SplashActivity")
    }

    @SuppressLint("WrongConstant")
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "mysmac_notif"
            val description = "sm advantage card notification channel"
            val channel = NotificationChannel("smac_notif_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = description
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * If the activity receives a new intent while sign-in is showing, the email extra removes that
     * address's <email>-blocked key and fills the sign-in field with it.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        val currentFragment = supportFragmentManager.findFragmentById(R.id.container)
        if (currentFragment is SignInFragment) {
            val email = intent.getStringExtra(Intent.EXTRA_EMAIL)
            GlobalData.removeData("$email-blocked")
            currentFragment.setEmail(email)
        }
    }

    /**
     * The toolbar's home arrow acts as back, and every item is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId){
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return true
    }

    private var mResolvableException: ResolvableApiException? = null
    private var mLocationProvider: FusedLocationProviderClient? = null

    private fun makeLocationRequest(): LocationRequest {
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        request.interval = 10000
        request.fastestInterval = 5000
        request.numUpdates = 1
        return request
    }

    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {}
    }

    private fun attachLoginFragment(){
        addToBackStack(SignInFragment.newInstance())
    }

    private var mRequestSnack: Snackbar? = null
    private var mPermissionSnack: DialogFragment? = null

    /**
     * The registration bar starts hidden, with 5 steps and step 1 done. The BA flow later lowers
     * the maximum to 4.
     */
    private fun attachEnterCardNumberFragment(){
        findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progress_bar)?.max = 5
        findViewById<ProgressBar>(R.id.progress_bar)?.progress = 1
        addToBackStack(EnterCardNumberFragment.newInstance())
    }

    /**
     * Slides the toolbar back to its resting position over 600 ms, but only when it was hidden.
     */
    private fun showActionBar() {
        if(supportActionBar?.isShowing == false){
            supportActionBar?.show()
            findViewById<Toolbar>(R.id.app_toolbar).animate().translationY(0f).setDuration(600).start()
        }
    }

    private fun hideActionBar() {
        supportActionBar?.hide()
    }

    // Sends the user's accepted terms version in the background
    private fun changeCons(userEmail: String? = GlobalData.getData("users_logged_in") as? String){
        // The default email is read when the call is made, so getStarted can pass the new member's
        // address before users_logged_in exists. Nothing is sent unless both the version and the
        // email are present, and the reply is only logged.
        val cons = GlobalData.getData("user_cons") as? String
        cons?.let { currentCons ->
            userEmail?.let { email ->
                Thread(object : Runnable {
                    override fun run() {
                        try {
                            val response = applyCons(email, currentCons)
                            Logger.logErrorMessage("${response.responseData}")
                        } catch (e: Exception) {
                            Logger.logErrorMessage(e.message)
                        }
                    }
                }).start()
            }
        }
    }

    /**
     * Moves the flow forward based on which fragment reported and what it sent. For
     * SplashFragment, a stored non-guest email goes straight to MainActivity, and anything else
     * shows the welcome screen. The welcome and sign-in screens report login, register, the two
     * recovery actions, or, after signing in, the email or guest, both of which start
     * MainActivity. Registration screens go through letRegistrationFlow. The profile, preferences,
     * reference-number and thank-you screens lead on to preferences or getStarted.
     */
    override fun onFragmentInteraction(source: Fragment, data: Any) {
        when (source) {
            is SplashFragment -> {
                if(Prefs.prefs.contains("users_logged_in")) {
                    val userEmail = Prefs.prefs.getString("users_logged_in", "guest")
                    if ("guest" != userEmail) {
                        GlobalData.addData("users_logged_in", userEmail)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                        return
                    }
                }
                // Welcome replaces the splash screen without a back-stack entry, so back from
                // welcome leaves the activity.
                supportFragmentManager.beginTransaction().replace(R.id.container, WelcomeFragment.newInstance()).commitNow()
            }
            is WelcomeFragment, is SignInFragment -> {
                when (data as String) {
                    "login" -> {
                        attachLoginFragment()
                    }
                    "register" -> {
                        attachEnterCardNumberFragment()
                    }
                    "forgot_password" -> {
                        startActivity(Intent(this, AccountRecoveryActivity::class.java))
                    }
                    "forgot_email" -> {
                        startActivity(Intent(this, EmailRecoveryActivity::class.java))
                    }
                    else -> {
                        // guest leaves users_logged_in unset, so MainActivity treats the session
                        // as a guest session.
                        if("guest" != data) {
                            GlobalData.addData("users_logged_in",data)
                        }
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                        return
                    }
                }
                showActionBar()
            }
            is RegisterFragment -> {
                letRegistrationFlow(source, data)
                showActionBar()
            }
            is NewMemberProfileFragment -> {
                updateProgressBar()
                addToBackStack(PreferencesFragment.newInstance())
                showActionBar()
            }
            is PreferencesFragment -> {
                // A reply without success in it is shown as a connection problem, and the user
                // stays on preferences.
                if(data is String && data.contains("success")){
                    findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                    hideActionBar()
                    getStarted()
                }else{
                    onInternetConnectionProblem()
                }
            }
            is ReferenceNumberGenerationFragment, is ThankYouFragment -> {
                getStarted()
            }
        }
    }

    /**
     * Ends registration or onboarding. When the registration result carries a password, the
     * current tc_version is recorded as accepted and sent, and sign-in replaces the container,
     * prefilled with the new email and password. Otherwise a stored non-guest login goes to
     * MainActivity after its consent is sent. Returns true when it moved on and false when it did
     * nothing.
     */
    private fun getStarted(): Boolean {
        val importantApiResult = MainApplication.importantApiResult
        if (importantApiResult is MemberDetails) {
            val password = importantApiResult.password
            if (null != password) {
                // The new member has just agreed to the current terms on the registration screens.
                GlobalData.addData("user_cons", GlobalData.getData("tc_version"))
                changeCons(importantApiResult.formatEmail())
                supportFragmentManager.beginTransaction().replace(R.id.container, SignInFragment.newInstance(importantApiResult.formatEmail(), password)).commitNow()
                return true
            }
        }
        if(Prefs.prefs.contains("users_logged_in")) {
            val userEmail = Prefs.prefs.getString("users_logged_in", "guest")
            if ("guest" != userEmail) {
                GlobalData.addData("users_logged_in", userEmail)
                changeCons()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
                return true
            }
        }
        return false
    }


    /**
     * Picks the next registration screen from the sender's type and the flow string it reported,
     * and advances the step bar. Flow codes are compared ignoring case. For example, card number
     * with BA sets 4 steps and opens card name; card name with ba first pops itself, then opens
     * OTP; OTP with aa leads to adding a password, and any other code leads to creating one.
     */
    private fun letRegistrationFlow(sender: Fragment, data: Any?) {
        try {
            // A failure to hide the keyboard is ignored, so it never stops the flow.
            MainApplication.instance!!.hideKeyboard(this)
        } catch (e: Exception) {
        }
        val flow = data as String
        if (flow == "login") {
            attachLoginFragment()
            return
        } else if (flow == "becomeMember") {
            // becomeMember moves nowhere.
            return
        }
        val nextFragment = when (sender) {
            is EnterCardNumberFragment -> {
                val nextFrag =  EnterCardNameFragment.newInstance()
                registrationFlow = flow
                nextFrag.flow = registrationFlow
                if (flow.equals("BA", true) || flow.equals("BS", true)){
                    if(flow.equals("BA", true)){
                        findViewById<ProgressBar>(R.id.progress_bar).max = 4
                    }
                }
                nextFrag
            }
            is EnterCardNameFragment -> {
                if(flow.equals("ba",true)){
                    onBackPressed()
                }
                updateProgressBar()
                val nextFrag = OtpFragment.newInstance()
                nextFrag.flow = flow
                nextFrag
            }
            is OtpFragment -> {
                when (flow) {
                    "otherWayBack" -> {
                        onBackPressed()
                        return
                    }
                    "otherWay" -> {
                        // otherWay switches to the second OTP screen and fixes its flow to AA,
                        // which later leads to adding a password.
                        val nextFrag = Otp2Fragment.newInstance()
                        nextFrag.flow = "AA"
                        updateProgressBar()
                        nextFrag
                    }
                    else -> {
                        val nextFrag = if (flow.equals("aa", true)) {
                            AddPasswordFragment.newInstance()
                        } else CreatePasswordFragment.newInstance()
                        updateProgressBar()
                        nextFrag
                    }
                }
            }
            is AddPasswordFragment, is CreatePasswordFragment -> {
                updateProgressBar()
               // Creating a password leads to the new-member profile; adding one leads to updating
               // the existing member's details.
               if(sender is CreatePasswordFragment){
                    NewMemberProfileFragment.newInstance()
                }else UpdateDetailsFragment.newInstance()
            }
            else -> {
                // Any other sender goes to preferences.
                updateProgressBar()
                PreferencesFragment.newInstance()
            }
        }

        // Each step is added on top, so back walks the registration screens in reverse.
        addToBackStack(nextFragment)
        showActionBar()
    }

    /**
     * ProgressBar clamps progress to the range 0 to max, so steps past either end have no effect:
     * at 5 of 5, another step stays at 5.
     */
    private fun updateProgressBar() {
        var progress = findViewById<ProgressBar>(R.id.progress_bar)?.progress
        findViewById<ProgressBar>(R.id.progress_bar)?.progress = progress!!+1
    }

    private fun regressProgressBar() {
        var progress = findViewById<ProgressBar>(R.id.progress_bar)?.progress
        findViewById<ProgressBar>(R.id.progress_bar)?.progress = progress!!-1
    }

    /**
     * popBackStack only queues the pop, so the count read next still includes the entry being
     * removed. A count of 1 therefore means the first pushed screen is leaving: the bar and the
     * action bar are hidden, and the activity finishes when it was started from MainActivity. With
     * an empty stack, back goes to the system.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
            return
        }
        supportFragmentManager.popBackStack()
        regressProgressBar()
        if (supportFragmentManager.backStackEntryCount == 1)  {
            findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
            hideActionBar()
            backFragment = null
            currentFragment  = null
            if(fromMain){
                finish()
                return
            }
        }

    }

    /**
     * Every screen is added over the previous one with a back-stack entry, so back returns to the
     * previous screen with its state.
     */
    override fun addToBackStack(fragment: Fragment) {
        backFragment = currentFragment
        currentFragment = fragment
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit()
    }

    /**
     * The location check runs again each time the window regains focus. A pending request swallows
     * one focus event. Otherwise a granted permission closes the dialog and starts the lookup, and
     * a missing one leads to the rationale dialog or the system request.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) {
            stopListeningForLocationUpdates()
            return
        }
        if (mPendingResult) {
            mPendingResult = false
        } else if (hasPermission(ACCESS_COARSE_LOCATION)) {
            if (null != mPermissionSnack) {
                mPermissionSnack!!.dismiss()
                mPermissionSnack = null
            }
            startListeningForLocationUpdates()
        } else if (shouldShowPermissionRationale(ACCESS_COARSE_LOCATION)) {
            promptGrantLocationPermission(true)
        } else {
            mPendingResult = true
            requestPermission(ACCESS_COARSE_LOCATION, REQ_GRANT_LOCATION)
        }
    }

    /**
     * At most one location dialog is on screen at a time.
     */
    private fun promptGrantLocationPermission(doRationale: Boolean) {
        if (null != mPermissionSnack) {
            return
        }
        mPermissionSnack = LocationDialog.newInstance(doRationale)
        mPermissionSnack!!.show(supportFragmentManager, null)
    }

    private var mPendingResult = false

    /**
     * Set so the focus change from the system prompt does not immediately re-enter the permission
     * check in onWindowFocusChanged.
     */
    override fun onRequestLocationPermission() {
        mPendingResult = true
        requestPermission(ACCESS_COARSE_LOCATION, REQ_GRANT_LOCATION)
    }

    /**
     * A single granted result starts the lookup. Otherwise the dialog is shown, with the rationale
     * flag as the system reports it now.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQ_GRANT_LOCATION) {
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListeningForLocationUpdates()
            } else {
                val doMore = shouldShowPermissionRationale(ACCESS_COARSE_LOCATION)
                promptGrantLocationPermission(doMore)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Checks the location settings first. onSuccess then requests one update, and a resolvable
     * failure goes to onFailure.
     */
    private fun startListeningForLocationUpdates() {
        val request = LocationSettingsRequest.Builder().addLocationRequest(makeLocationRequest()).build()
        LocationServices.getSettingsClient(this).checkLocationSettings(request)
            .addOnSuccessListener(this, this)
            .addOnFailureListener(this, this)
    }

    @SuppressLint("MissingPermission")
    override fun onSuccess(response: LocationSettingsResponse) {
        if (null != mRequestSnack) {
            mRequestSnack!!.dismiss()
            mRequestSnack = null
        }
        if (null == mLocationProvider) {
            mLocationProvider = LocationServices.getFusedLocationProviderClient(this)
        }
        mLocationProvider!!.requestLocationUpdates(makeLocationRequest(), mLocationCallback, null)
    }


    /**
     * Before a provider has been created there are no updates to remove.
     */
    private fun stopListeningForLocationUpdates() {
        if (null == mLocationProvider) {
            return
        }
        mLocationProvider!!.removeLocationUpdates(mLocationCallback)
    }

    /**
     * Non-resolvable failures are ignored. For resolvable ones, mPendingResult is set so the next
     * focus gain does not restart the check.
     */
    override fun onFailure(exception: Exception) {
        if (exception !is ResolvableApiException) {
            return
        }
        promptEnableLocationService()
        mPendingResult = true
    }


    private fun promptEnableLocationService() {
    }

    /**
     * Only the location-resolution request code is handled here; an OK result restarts the check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_RESOLVE_API_EXCEPTION) {
            if (resultCode == Activity.RESULT_OK) {
                mResolvableException = null
                startListeningForLocationUpdates()
            } else {
                promptEnableLocationService()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Posts the registration consent form to the loyalty form endpoint and returns the reply
     * unread. The card number comes from EnterCardNumberFragment.lastKnownCardNumberInput, and the
     * channel is fixed to registration. Each field carries a value plus encrypted and hash flags.
     * Only the email is escaped, with JSONObject.quote; the card number and the version are
     * inserted as they are.
     */
    @Throws(IOException::class)
    private fun applyCons(email: String, cons: String = "TC SERIES OF 2017 VERSION 04 RELEASED ON MAY 29, 2019 | PP SERIES OF 2017 VERSION 05 RELEASED ON MAY 29, 2019"):HttpClientResponse {
        val stringRequest = "{\n" +
                "    \"RequestFormat\": {\n" +
                "        \"value\": \"NsConsRequest\",\n" +
                "        \"encrypted\": \"0\",\n" +
                "        \"hash\": \"0\"\n" +
                "    },\n" +
                "    \"FunctionCode\": {\n" +
                "        \"value\": \"NSCONS\",\n" +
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
                "    \"Email\": {\n" +
                "        \"value\": " + JSONObject.quote(email) + ",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"CardNumber\": {\n" +
                "        \"value\": \"${EnterCardNumberFragment.lastKnownCardNumberInput}\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"Channel\": {\n" +
                "        \"value\": \"SMAC Android-Registration\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    },\n" +
                "    \"TCversion\": {\n" +
                "        \"value\": \"$cons\",\n" +
                "        \"encrypted\": \"1\",\n" +
                "        \"hash\": \"1\"\n" +
                "    }\n" +
                "}"
        val url = MainApplication.endpoint+"/v1/loyalty/form"
        return HttpClientHelper.doPost(url, stringRequest, "application/json; charset=UTF8")
    }

}
