/*
 * Hosts the main screen for both signed-in users and guests: bottom tabs, a navigation drawer, a
 * right-side filter and sort panel, a notification panel and a nearby-location lookup. Fragments
 * are swapped into one container. Next to the FragmentManager, the activity keeps its own fragment
 * stack and an entry counter; tab clicks reset them, and addToBackStack and onBackPressed move
 * them. Most state passes through the GlobalData key store: the filter panel writes selections
 * there, and the apply and sort buttons read them back to build a query string for the deals or
 * perks list. At start-up a background thread registers the push token, decides on the terms
 * advisory and fetches in-app notices.
 */
package ph.com.telvanix.sm.smac.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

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
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import java.util.Stack

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import ph.com.telvanix.sm.smac.AppModuleLoader
import ph.com.telvanix.sm.smac.Converter
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Brand
import ph.com.telvanix.sm.smac.data.BrandListAdapter
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.Filterable
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Mall
import ph.com.telvanix.sm.smac.data.MallListAdapter
import ph.com.telvanix.sm.smac.data.Notification
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.data.Province
import ph.com.telvanix.sm.smac.data.ProvinceListAdapter
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.OnFragmentInteractionListener
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.LocationDialog
import ph.com.telvanix.sm.smac.ui.accounts.AccountsFragment
import ph.com.telvanix.sm.smac.ui.accounts.MyAccountPerks
import ph.com.telvanix.sm.smac.ui.accounts.UpdateProfileFragment
import ph.com.telvanix.sm.smac.ui.customization.PreferencesFragment
import ph.com.telvanix.sm.smac.ui.discover.DiscoverFragment
import ph.com.telvanix.sm.smac.ui.main.AdvisoryFragment
import ph.com.telvanix.sm.smac.ui.main.MainFragment
import ph.com.telvanix.sm.smac.ui.perks.AllDealsFragment
import ph.com.telvanix.sm.smac.ui.perks.AllPerksFragment
import ph.com.telvanix.sm.smac.ui.perks.DealPageInfoFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.signin.GuestModeDialog
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment
import ph.com.telvanix.sm.smac.ui.util.Logger
import ph.com.telvanix.smac.accounts.ui.recovery.AccountRecoveryActivity
import ph.com.telvanix.smac.accounts.ui.recovery.EmailRecoveryActivity
import ph.com.telvanix.smac.core.AppController
import ph.com.telvanix.smac.core.ui.BaseActivity

/**
 * Drops the session state this app keeps in memory: module state, the logged-in account, the
 * stored login and member JSON, the card keys and WebView cookies. clearSessionAndExit calls this
 * before restarting the splash screen, so a new login begins from empty keys.
 */
fun clearSession() {
    AppModuleLoader.reset()
    AppController.getAccountManager().loggedInAccount = null
    GlobalData.removeData("users_logged_in")
    GlobalData.removeData("loaded_login_json_string")
    GlobalData.removeData("LOADED_MEMBER_DETAILS_JSON")
    GlobalData.removeData("acc_json")
    GlobalData.removeData("loaded_card_key")
    GlobalData.removeData("loaded_cards_key")

    // A RuntimeException from the WebView cookie store is swallowed. The keys above are already
    // removed, so sign-out still goes on.
    try {
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    } catch (e: RuntimeException) { }
}

class MainActivity : BaseActivity(), OnFragmentInteractionListener,
        TransactionalFragment, OnSuccessListener<LocationSettingsResponse>,
        OnFailureListener, LocationDialog.Listener {

    /**
     * The progress overlay may be missing from the layout, hence the safe call.
     * onFragmentFinishLoading hides it again with GONE.
     */
    override fun onFragmentLoading(event: FragmentInteractionEvent) {
        findViewById<View>(R.id.overlay_progress)?.visibility = View.VISIBLE
    }

    override fun onFragmentFinishLoading(event: FragmentInteractionEvent) {
        findViewById<View>(R.id.overlay_progress)?.visibility = View.GONE
    }

    /**
     * Routes to onSystemError with a fixed connection message, so the same error UI is shown.
     */
    override fun onInternetConnectionProblem() {
        onSystemError("Uh Oh", "Slow or no internet connection.\nPlease check your connection & try again.")
    }


    /**
     * Posting through runOnUiThread lets the start-up thread and other background work report
     * errors without touching views off the main thread.
     */
    override fun onSystemError(errorTitle: String, errorMessage: String) {
        runOnUiThread(
                OnSystemErrorRunnable(this, errorTitle, errorMessage)
        )
    }

    /**
     * Dispatches on the sending fragment's type first and only then on the data. The checks run in
     * order, so a FragmentInteractionEvent sent by UpdateProfileFragment, SignInFragment or
     * DiscoverFragment is handled by those branches, not by the event branch.
     */
    override fun onFragmentInteraction(source: Fragment, data: Any) {
        if (source is UpdateProfileFragment) {
            // Saving the profile also sends the stored terms version, then the settings tab is
            // reopened.
            changeCons()
            findViewById<LinearLayout>(R.id.tab_settings).performClick()
        } else if (source is SignInFragment) {
            val actionCall = data as String
            when (actionCall) {
                "forgot_password" -> {
                    val i = Intent(this, AccountRecoveryActivity::class.java)
                    startActivity(i)
                }
                "forgot_email" -> {
                    val i = Intent(this, EmailRecoveryActivity::class.java)
                    startActivity(i)
                }
                "register" -> clearSessionAndExit(true, false)

                else -> {
                    // A real login passes the email. The literal guest leaves users_logged_in
                    // unset, so the guest rules still apply: disabled drawer items and the
                    // account-tab dialog.
                    if ("guest" != actionCall) {
                        GlobalData.addData("users_logged_in", actionCall)
                    }
                    // Back first removes the sign-in fragment and shows the tab bar again. The
                    // drawer is then rebuilt for the new login state, and Home reloads.
                    onBackPressed()
                    setupDrawer()
                    findViewById<LinearLayout>(R.id.tab_home)?.performClick()
                    return
                }
            }

            // Only the forgot-password, forgot-email and register paths reach here. They bring
            // back the tab bar that was hidden for sign-in.
            if (findViewById<View>(R.id.custom_tab_layout) != null && findViewById<View>(R.id.custom_tab_layout).visibility == View.GONE) {
                findViewById<View>(R.id.custom_tab_layout)?.visibility = View.VISIBLE
            }
            val actionBar = supportActionBar
            actionBar?.show()
        } else if (source is DiscoverFragment) {
            val actionCall = data as String
            if ("redeem_perk" == actionCall) {
                findViewById<RelativeLayout>(R.id.tab_perks).performClick()
            } else if ("just-for-you" == actionCall) {
                // Kept until the Home tab click consumes it. That click then opens the deals list
                // for this section instead of the main feed.
                showSectionCode = actionCall
                findViewById<LinearLayout>(R.id.tab_home).performClick()
            }
        } else if (data is FragmentInteractionEvent) {
            // While the all-deals list is on top, only its own events are acted on. Events from
            // fragments beneath it are dropped.
            if (source !is AllDealsFragment && currentFragment is AllDealsFragment) {
                return
            }
            when (data.command) {
                "view_details" -> {
                    // Deal details are pushed on top of whatever screen sent the event.
                    addToBackStack(DealPageInfoFragment.newInstance(data.data as DealItem))
                }
                "show_filter_perks_menu" -> {
                    // Both menus share the right-side panel. Each command shows its own section
                    // and hides the other.
                    findViewById<NestedScrollView>(R.id.right_side_menu).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.filterby_section).visibility = View.VISIBLE
                    findViewById<View>(R.id.sort_by_section).visibility = View.GONE
                }
                "show_sort_menu" -> {
                    findViewById<NestedScrollView>(R.id.right_side_menu).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.filterby_section).visibility = View.GONE
                    findViewById<View>(R.id.sort_by_section).visibility = View.VISIBLE

                }
            }
        } else if (source is PreferencesFragment) {
            onBackPressed()

        } else if (source is MainFragment && data is Int) {
            // Maps the main feed's shortcut index to a tab: 0 is account, 1 is discover and 2 is
            // perks. Any other value does nothing.
            when (data) {
                0 -> findViewById<LinearLayout>(R.id.tab_account).performClick()
                1 -> findViewById<LinearLayout>(R.id.tab_discover).performClick()
                2 -> findViewById<RelativeLayout>(R.id.tab_perks).performClick()
            }
        }
    }


    /**
     * Writes to the custom toolbar TextView instead of the platform title, so both `title = ...`
     * and `setTitle(...)` change the visible label.
     */
    override fun setTitle(title: CharSequence?) {
        val titleView = findViewById<TextView>(R.id.app_toolbar_title)
        titleView?.text = title
    }

    @Throws(IOException::class, JSONException::class)
    private fun sendRegistrationToken() {
        // The FCM token is used as a key in GlobalData to remember which email it was subscribed
        // for. A token already stored for this user's email is not sent again. A failed reply
        // throws, and the caller ignores the error, so the next launch tries again.
        val oldToken = GlobalData.getData("fcm_token_key") as String
        if (oldToken.isEmpty()) {
            return
        }
        if (!GlobalData.hasData("users_logged_in")) {
            return
        }

        val userEmail = GlobalData.getData("users_logged_in") as String
        val tokenEmail = GlobalData.getData(oldToken) as? String
        // A token with nothing stored under it gives null here. Null never equals the email, so a
        // first run always sends.
        if (tokenEmail != userEmail) {
            val endpoint = MainApplication.endpoint +
                    "/v1/notifications/subscribe"
            val requestBody = StringBuilder()
                    .append("device_id=").append(oldToken)
                    .append("&device_name=").append(Build.MODEL)
                    .append("&device_platform=").append("Android")
                    .append("&email=").append(URLEncoder.encode(userEmail, "UTF-8"))
                    .toString()

            val response = HttpClientHelper.doPost(endpoint, requestBody, APPLICATION_FORM_URLENCODED)
                    .responseData as String

            val responseJson = JSONObject(response)
            // getBoolean also throws when success is missing, and the caller ignores that too.
            if (responseJson.getBoolean("success")) {
                GlobalData.addData(oldToken, userEmail)

            } else {
                throw IOException("Could not send FCM token")
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Refreshes the badge each time the screen returns, because notices can be saved or opened
        // while it is hidden.
        editNotifBadge()
    }

    /**
     * Shows the unread count exactly as it is stored, as a decimal string, or hides the badge when
     * the key is absent. saveNotification and the notice click handler either keep that key above
     * zero or remove it.
     */
    private fun editNotifBadge() {
        if (GlobalData.hasData("unread_notification")) {
            val countNum = GlobalData.getData("unread_notification") as String
            findViewById<TextView>(R.id.notif_numbers)?.text = countNum
            findViewById<TextView>(R.id.notif_numbers)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.notif_numbers)?.visibility = View.GONE
        }
    }

    /**
     * Wires every view listener, selects Home, builds the drawer and the filter lists, and finally
     * resets the location filter. Two steps depend on order: tab_home is clicked before the drawer
     * and the lists exist, and the All location option is clicked last, so its checked-change
     * listener is already in place when it fires.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        setSupportActionBar(findViewById(R.id.app_action_bar))
        title = "SMAC"
        findViewById<ImageView?>(R.id.up_button)?.setOnClickListener {
            onBackPressed()
        }
        // Typing filters whatever adapter the location list currently holds, malls or provinces,
        // when that adapter implements Filterable.
        findViewById<EditText>(R.id.location_input_search)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val listView = findViewById<ListView>(R.id.location_listview)
                val filterable = listView?.adapter as? Filterable
                filterable?.filter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // This builds the query in a fixed order: category, current coordinates, chosen mall (with
        // its own coordinates), brand, then sort. isFilterEmpty tracks whether anything has been
        // written yet, so only later parts get an "&" before them. For example, category 3 and
        // brand 7 give "category=3&brand=7".
        findViewById<Button>(R.id.apply_filter_menu_button).setOnClickListener {
            val filter = StringBuilder()
            var isFilterEmpty = true
            // Only the category part is also saved as filter_by_post_body. applySortChanges later
            // puts it in front of the sort clause.
            if (GlobalData.hasData("selectedCategoryFilter")) {
                isFilterEmpty = false
                val catSel = GlobalData.getData("selectedCategoryFilter") as Category
                if (currentFragment is AllPerksFragment) {
                    filter.append("category=")
                } else {
                    filter.append("category=")
                }
                filter.append(catSel.id)
                GlobalData.addData("filter_by_post_body", filter.toString())
            }
            // Current coordinates exist only after a nearby fix. Every change of location option
            // removes them first.
            if (GlobalData.hasData("current_latitude") && GlobalData.hasData("current_longitude")) {
                if (!isFilterEmpty)
                    filter.append("&")
                isFilterEmpty = false


                filter.append("latitude=").append(GlobalData.getData("current_latitude"))
                        .append("&longitude=").append(GlobalData.getData("current_longitude"))
            }
            if (GlobalData.hasData("selectedLocationFilter")) {
                val locSel = GlobalData.getData("selectedLocationFilter")
                // Only a Mall adds a branch. A Province picked from the city list is stored under
                // the same key but adds nothing here.
                if (locSel is Mall) {
                    if (!isFilterEmpty)
                        filter.append("&")
                    isFilterEmpty = false
                    filter.append("branch=").append(locSel.id)
                            .append("&latitude=").append(locSel.lat)
                            .append("&longitude=").append(locSel.lon)
                }
            }
            if (GlobalData.hasData("selectedBrandFilter")) {
                val brandSel = GlobalData.getData("selectedBrandFilter") as Brand
                if (!isFilterEmpty)
                    filter.append("&")
                isFilterEmpty = false
                filter.append("brand=")
                        .append(brandSel.id)
            }
            // The stored sort text is appended as it is, after all the filter parts.
            if (GlobalData.hasData("sort_by_post_body")) {
                val string = GlobalData.getData("sort_by_post_body") as String
                if (!isFilterEmpty)
                    filter.append("&")
                filter.append(string)
            }

            // INVISIBLE hides the panel but keeps its layout space.
            findViewById<NestedScrollView>(R.id.right_side_menu).visibility = View.INVISIBLE
            // The perks tab filters its own list in place. On any other screen a new deals list is
            // pushed, with no query when nothing was selected.
            if (currentFragment is AllPerksFragment) {
                (currentFragment as AllPerksFragment).filter(filter.toString())
            } else {
                if (filter.isEmpty())
                    addToBackStack(AllDealsFragment.newInstance())
                else
                    addToBackStack(AllDealsFragment.newInstance("", filter.toString()))
            }

        }

        findViewById<LinearLayout>(R.id.tab_home).setOnClickListener {
            resetToolbar()
            // A pending section code from Discover makes Home a deals list for that section, once.
            // The code is cleared right after, so the next Home click shows the main feed.
            if (showSectionCode != null) {
                currentFragment = AllDealsFragment.newInstance(showSectionCode!!)
                // commitNow applies the replace before currentFragment is pushed, so the stack and
                // the container agree when the handler returns.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.container, currentFragment!!)
                        .commitNow()
                showSectionCode = null
                backStack.clear()
                backStack.add(currentFragment)
            } else {
                // Home is the root like the other tabs, so a stale fragment left from the previous
                // tab cannot decide the toolbar when back returns here.
                currentFragment = MainFragment.newInstance()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, currentFragment!!)
                        .commitNow()
                backStack.clear()
                backStack.add(currentFragment)
            }
            unselectAllTabIcon()
            findViewById<ImageView>(R.id.tab1_icon).setImageResource(R.drawable.home_selected)
            val actionBar = supportActionBar
            actionBar?.show()
            // Every tab resets the counter to 1 and the stack to the tab root alone.
            backStackEntryCount = 1
        }
        // Same root reset as Home. The perks icon also gets a white tint, which unselectAllTabIcon
        // applies as well, so only the image really changes.
        findViewById<RelativeLayout>(R.id.tab_perks).setOnClickListener {
            currentFragment = AllPerksFragment.newInstance()
            resetToolbar()
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, currentFragment!!)
                    .commitNow()
            unselectAllTabIcon()
            findViewById<ImageView>(R.id.tab2_icon).setImageResource(R.drawable.perks_selected)
            findViewById<ImageView>(R.id.tab2_icon).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            val actionBar = supportActionBar
            actionBar?.show()
            backStackEntryCount = 1
            backStack.clear()
            backStack.add(currentFragment)
        }
        findViewById<LinearLayout>(R.id.tab_discover).isClickable = true
        findViewById<LinearLayout>(R.id.tab_discover).setOnClickListener {
            resetToolbar()
            unselectAllTabIcon()
            findViewById<ImageView>(R.id.tab_discover_icon).setImageResource(R.drawable.discover_active)
            currentFragment = DiscoverFragment()
            // Unlike the other tabs, this uses commit(). The replace therefore runs after the
            // handler returns, while currentFragment and the stack are updated at once.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, currentFragment!!)
                    .commit()
            backStackEntryCount = 1
            backStack.clear()
            backStack.add(currentFragment)
        }

        findViewById<LinearLayout>(R.id.tab_account).setOnClickListener {
            resetToolbar()
            // Login is checked in Prefs here, not in GlobalData. A guest gets the guest-mode
            // dialog, and the screen stays as it was apart from the toolbar reset above.
            if (Prefs.prefs.contains("users_logged_in")) {
                unselectAllTabIcon()
                currentFragment = AccountsFragment.newInstance()
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, currentFragment!!)
                        .commitNow()
                findViewById<ImageView>(R.id.tab_account_icon).setImageResource(R.drawable.account_active)
                val actionBar = supportActionBar
                // The accounts screen hides the action bar. onBackPressed skips its toolbar reset
                // while this fragment is current.
                actionBar?.hide()
                backStackEntryCount = 1
                backStack.clear()
                backStack.add(currentFragment)
            } else {
                GuestModeDialog.newInstance("You must be logged in to\nview this section.").show(supportFragmentManager, null)

            }
        }
        findViewById<LinearLayout>(R.id.tab_settings).setOnClickListener {
            resetToolbar()
            unselectAllTabIcon()
            // Settings has no image swap, only a tint change, which unselectAllTabIcon reverts.
            findViewById<ImageView>(R.id.tab_set_icon).setColorFilter(Color.parseColor("#1273f2"), PorterDuff.Mode.SRC_ATOP)
            // Goes through addToBackStack, whose settings case replaces the container without a
            // back-stack entry.
            addToBackStack(SettingsActivity.SettingsFragment())
        }



        unselectAllTabIcon()
        // The network calls run one after another on a plain thread. A failed token send is
        // ignored, so the advisory check and the notice fetch still run.
        if (GlobalData.hasData("users_logged_in"))
            Thread(Runnable {
                try {
                    sendRegistrationToken()

                } catch (ignored: Exception) {

                }
                showAdvisory()
                getInAppNotif()
            }).start()

        // Opens Home as the first screen. The location, drawer and filter setup below happens
        // after it.
        findViewById<LinearLayout>(R.id.tab_home).performClick()

        findViewById<TextView>(R.id.location_button).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.search_by_location).visibility == View.VISIBLE)
                findViewById<LinearLayout>(R.id.search_by_location).visibility = View.GONE
            else findViewById<LinearLayout>(R.id.search_by_location).visibility = View.VISIBLE
            // Toggling the list changes the filter section's height, so it is asked to measure and
            // lay out again.
            findViewById<ConstraintLayout>(R.id.filterby_section).requestLayout()
        }

        findViewById<TextView>(R.id.select_brand_name_button).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.search_by_brand).visibility == View.VISIBLE)
                findViewById<LinearLayout>(R.id.search_by_brand).visibility = View.GONE
            else findViewById<LinearLayout>(R.id.search_by_brand).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.filterby_section).requestLayout()
        }
        // Refreshes the badge, then rebuilds the notification list and toggles the panel.
        findViewById<ImageView>(R.id.notif_button).setOnClickListener {
            editNotifBadge()
            queryAndDisplayNotifications()
        }
        findViewById<ImageView>(R.id.close_notif).setOnClickListener {
            findViewById<View>(R.id.notification_view).visibility = View.INVISIBLE
        }
        findViewById<TextView?>(R.id.btn_close_notif)?.setOnClickListener {
            // The second close button reuses the icon's handler.
            findViewById<ImageView>(R.id.close_notif).performClick()

        }

        // Drawer, brand list and category buttons are all built from keys already in GlobalData.
        // Categories and brands fall back to empty lists.
        setupDrawer()
        setupBrandList()
        setupCategoryOptionsMenu()


        findViewById<RadioGroup>(R.id.sort_options).setOnCheckedChangeListener(SortOrderCheckedListener)



        // Every change first clears the nearby coordinates and the search text, and sets the
        // button to All and disabled. Each option then re-enables the button or refills the list
        // as needed.
        findViewById<RadioGroup?>(R.id.location_group_radios)?.setOnCheckedChangeListener { _, checkedId ->
            findViewById<TextView?>(R.id.location_button)?.isEnabled = false
            GlobalData.removeData("current_latitude")
            GlobalData.removeData("current_longitude")
            findViewById<EditText>(R.id.location_input_search).setText("")
            findViewById<TextView?>(R.id.location_button)?.text = "All"
            findViewById<TextView>(R.id.location_button).isEnabled = false
            when (checkedId) {
                R.id.city_location_option -> {
                    findViewById<TextView?>(R.id.location_button)?.isEnabled = true
                    // Filling the list and then clicking the button opens the location panel on
                    // the new list.
                    setupCitySpinner()
                    findViewById<TextView?>(R.id.location_button)?.performClick()

                }
                R.id.branch_location_option -> {
                    findViewById<TextView?>(R.id.location_button)?.isEnabled = true
                    setupMallList()
                    findViewById<TextView?>(R.id.location_button)?.performClick()
                }

                // Nearby needs coarse location. If it is granted, one fix is requested. If a
                // rationale is due, the dialog is shown. Otherwise the system request is made with
                // mPendingResult set, so the focus regain after the system dialog is ignored.
                R.id.nearby_location_option -> if (hasPermission(COARSE_LOCATION)) {
                    startListeningForLocationUpdates()
                } else if (shouldShowPermissionRationale(COARSE_LOCATION)) {
                    promptGrantLocationPermission(true)
                } else {
                    mPendingResult = true
                    requestPermission(COARSE_LOCATION, CODE_REQUEST_COARSE_LOCATION)
                }
                // All removes the stored location choice and filter_by_post_body. That also drops
                // a category clause saved there, though selectedCategoryFilter stays, and the
                // apply button rebuilds the clause from it.
                R.id.all_location_option -> {
                    findViewById<TextView?>(R.id.location_button)?.text = "All"
                    findViewById<TextView?>(R.id.location_button)?.isEnabled = false
                    GlobalData.removeData("filter_by_post_body")
                    GlobalData.removeData("selectedLocationFilter")
                }
            }
        }
        findViewById<TextView?>(R.id.sort_button)?.setOnClickListener {
            applySortChanges()
        }
        // Tapping the space beside the panel closes it. The panel itself gets a no-op listener, so
        // taps inside it do not fall through to this one.
        findViewById<FrameLayout?>(R.id.blank_space)?.setOnClickListener {
            findViewById<NestedScrollView>(R.id.right_side_menu).visibility = View.INVISIBLE
        }
        findViewById<FrameLayout?>(R.id.side_menu_panel)?.setOnClickListener(NoOpClickListener)
        // Opens a deal straight away when the launch intent carries an action and a path.
        runPerksDeepLink()
        // Clicked last, so the location group starts on All, with its listener's clearing already
        // applied.
        findViewById<RadioButton>(R.id.all_location_option)?.performClick()

    }

    /**
     * Builds the query for the sort button from separate parts instead of the full apply-filter
     * text: the saved category clause first, then the sort clause, then the current coordinates
     * and the brand. For example, a filter body of category=3, a sort clause s and brand 7 give
     * category=3&s&brand=7. With no sort chosen, the list is asked for sort_by=recommended alone,
     * without any filters.
     */
    private fun applySortChanges() {
        findViewById<NestedScrollView>(R.id.right_side_menu).visibility = View.INVISIBLE
        if (GlobalData.hasData("sort_by_post_body")) {
            var sortName = GlobalData.getData("sort_by_post_body") as String

            if (GlobalData.hasData("filter_by_post_body"))
                sortName = "${GlobalData.getData("filter_by_post_body")}&$sortName"
            if (GlobalData.hasData("current_latitude") && GlobalData.hasData("current_longitude"))
                sortName = "$sortName&latitude=${GlobalData.getData("current_latitude")}&longitude=${GlobalData.getData("current_longitude")}"
            if (GlobalData.hasData("selectedBrandFilter")) {
                val brandSel = GlobalData.getData("selectedBrandFilter") as Brand
                sortName = "$sortName&brand=${brandSel.id}"
            }
            if (currentFragment is AllPerksFragment) {
                (currentFragment as AllPerksFragment).filter(sortName)
            } else {
                addToBackStack(AllDealsFragment.newInstance("", sortName))
            }
        } else {
            if (currentFragment is AllPerksFragment) {
                (currentFragment as AllPerksFragment).filter("sort_by=recommended")
            } else {
                addToBackStack(AllDealsFragment.newInstance("", "sort_by=recommended"))
            }
        }


    }

    /**
     * Carries the decision from the version check to the show step. It is reset to false at the
     * end of every run.
     */
    private var showAdvisory = false
    /**
     * Runs on the start-up thread. The advisory is due when tc_version differs from the version
     * last stored in user_cons (ignoring case), or when the login details carry no TCVersion at
     * all; in both cases tc_version becomes the new user_cons. For example, stored v4 and new V4
     * match and nothing is shown, while stored v4 and new v5 store v5 and show the advisory.
     * Without loaded_tc and loaded_pp it is never shown, even if user_cons was already updated.
     */
    private fun showAdvisory() {
        val loadedLoginJsonString = GlobalData.getData("loaded_login_json_string")
        try {
            // Any parse failure, including login JSON that is missing, lands in the catch and
            // turns the advisory off.
            val jobj = JSONObject(loadedLoginJsonString.toString())
            if (jobj.has("LoginDetails")) {
                val ld = jobj.get("LoginDetails")
                if (ld is JSONObject) {
                    val lJsonObject = ld as JSONObject?
                    if (lJsonObject!!.has("TCVersion") && GlobalData.hasData("tc_version")) {
                        val savedVersion = GlobalData.getData("user_cons") as? String
                        val newVersion = GlobalData.getData("tc_version") as String
                        // A blank tc_version counts as no new version.
                        if (newVersion.trim { it <= ' ' }.isNotEmpty()) {
                            val eq = (savedVersion
                                    ?: "").equals(newVersion, ignoreCase = true)
                            if (!eq)
                                GlobalData.addData("user_cons", newVersion)

                            showAdvisory = !eq
                        } else {
                            showAdvisory = false
                        }
                    } else if (!lJsonObject.has("TCVersion") && GlobalData.hasData("tc_version")) {
                        val newVersion = GlobalData.getData("tc_version") as String
                        GlobalData.addData("user_cons", newVersion)
                        showAdvisory = true
                    }
                }
            }
        } catch (e: Exception) {
            showAdvisory = false
            Logger.logErrorMessage(e.message)
        }

        if (!GlobalData.hasData("loaded_tc") || !GlobalData.hasData("loaded_pp")) {
            showAdvisory = false
        }
        if (showAdvisory) {
            AdvisoryFragment().show(supportFragmentManager, "advisory")
            // Marks the consent as coming from the advisory. applyCons reads this key back as the
            // channel.
            GlobalData.addData("nscons_channel", "SMAC Android-Member Advisory")
            changeCons()
        }
        showAdvisory = false

    }

    /**
     * Sends the stored terms version for the logged-in email on a new thread, and does nothing
     * when either key is missing. The reply and any error are only logged, so callers are never
     * told whether the server accepted it.
     */
    private fun changeCons() {
        val versionNum = GlobalData.getData("user_cons") as? String
        val userEmail = GlobalData.getData("users_logged_in") as? String
        if (versionNum == null || userEmail == null) {
            return
        }
        Thread(Runnable {
            try {
                val response = applyCons(userEmail, versionNum)
                Logger.logErrorMessage(response.responseData.toString())
            } catch (e: Exception) {

                Logger.logErrorMessage(e.message)
            }
        }).start()
    }

    private fun setNotificationListAdapter(arrayList: ArrayList<Notification>) {
        // The same list is passed twice, once as data and once as the adapter's item list.
        val adapter = NotificationListAdapter(this, arrayList, this, android.R.layout.simple_list_item_1, arrayList)
        // The empty view shows whenever the array is empty, for example for guests.
        findViewById<ListView>(R.id.notification_listview).emptyView = findViewById(R.id.empty_notification_view)
        findViewById<ListView?>(R.id.notification_listview)?.adapter = adapter
    }

    private fun setNotificationActionHandler() {
        // Tapping a notice opens its deal only when the last path segment of its deep link parses
        // as an integer. A link ending in /deals/42 opens DealItem 42. Other links show a toast,
        // and notices without a link do nothing.
        findViewById<ListView?>(R.id.notification_listview)?.setOnItemClickListener { parent, _, position, _ ->
            val currentItem = parent.adapter.getItem(position) as Notification
            MainApplication.instance?.firePageView("SMAC78")

            DigitalAnalytics.fireElement("Home Notification Item onClick", currentItem.title, null)
            if (currentItem.deepLink != null) {
                val deepLink = currentItem.deepLink!!.split('/').last()
                try {
                    // The parsed value is only a check; the id goes on as the original text.
                    Integer.parseInt(deepLink)
                    val dealItem = DealItem(deepLink)
                    addToBackStack(DealPageInfoFragment.newInstance(dealItem))
                    findViewById<View>(R.id.notification_view).visibility = View.INVISIBLE
                    // Records the notice's title under its time, written as text, as the key.
                    GlobalData.addData(currentItem.dateTime.toString(), currentItem.title)
                    if (GlobalData.hasData("unread_notification")) {
                        val countNum = GlobalData.getData("unread_notification") as String
                        // The unread count goes down by one for each opened notice. Reaching zero
                        // removes the key so the badge hides: 1 becomes 0, and the key is removed.
                        val newCount = Integer.parseInt(countNum) - 1
                        if (newCount > 0)
                            GlobalData.addData("unread_notification", newCount.toString())
                        else GlobalData.removeData("unread_notification")
                        editNotifBadge()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity,
                            "NO ID FOUND", Toast.LENGTH_LONG).show()
                }

            }
        }
    }

    /**
     * Runs on the main thread and reads only stored notices, so no network call happens here. The
     * panel toggles, so a second tap on the bell hides it.
     */
    private fun queryAndDisplayNotifications() {
        findViewById<View?>(R.id.overlay_progress)?.visibility = View.VISIBLE
        val arrayList = ArrayList<Notification>()
        if (GlobalData.hasData("users_logged_in"))
            arrayList.addAll(fetchNotifications())

        setNotificationListAdapter(arrayList)
        setNotificationActionHandler()

        if (findViewById<View>(R.id.notification_view).visibility == View.VISIBLE)
            findViewById<View>(R.id.notification_view).visibility = View.INVISIBLE
        else findViewById<View>(R.id.notification_view).visibility = View.VISIBLE

        findViewById<View?>(R.id.overlay_progress)?.visibility = View.GONE

    }

    /**
     * Rebuilds Notification objects from the JSON array kept by saveNotification. Each entry needs
     * notif.title, notif.body and date_time, while bitmap and deep_link may be missing. An entry
     * that fails to parse ends the loop: the entries read before it are returned, but unsorted.
     */
    private fun fetchNotifications(): ArrayList<Notification> {
        val arrayList = ArrayList<Notification>()
        val storedNotif = GlobalData.getData("notification_list")
        if (storedNotif != null)
            try {
                val storedArray = JSONArray(storedNotif.toString())
                val len = storedArray.length()
                for (index in 0 until len) {
                    val jobj = storedArray.getJSONObject(index)
                    val body = jobj.getJSONObject("notif")
                    val bitmapPath = jobj.optString("bitmap", null)
                    val deepLink = jobj.optString("deep_link", null)
                    arrayList.add(Notification(
                            title = body.getString("title"), message = body.getString("body"),
                            bitmap = bitmapPath, dateTime = jobj.getLong("date_time"),
                            deepLink = deepLink
                    )
                    )
                }
                // The comparator orders the list before it is shown; only fully parsed lists reach
                // it.
                Collections.sort(arrayList, NotificationDateComparator)
            } catch (e: Exception) {
                Logger.logErrorMessage(e.message)
            }
        return arrayList
    }


    /**
     * For a launch URI whose path has at least two characters, the path without its leading slash
     * becomes the deal id, so /123 opens deal 123. The intent action only has to be non-null.
     */
    private fun runPerksDeepLink() {
        val intentAction = intent?.action
        val data: Uri? = intent?.data
        if (intentAction != null && data != null && data.path?.length!! >= 2) {
            val id = data.path!!.substring(1)
            val dealItem = DealItem(id)
            addToBackStack(DealPageInfoFragment.newInstance(dealItem))
        }

    }

    /**
     * Runs on the start-up thread. It posts the email to the notifications endpoint. When the
     * reply has a data object and its raw text differs from the last reply, the notice is saved
     * and the unread count goes up. The popup is posted to the main thread only when the notice
     * has an image. Any network or JSON error is swallowed.
     */
    private fun getInAppNotif() {
        val email = GlobalData.getData("users_logged_in")
        if (email != null) {
            try {
                val endPoint = MainApplication.endpoint +
                        "/v1/notifications"
                val requestBody = "email=" + URLEncoder.encode(email as String, "UTF-8")
                val response = HttpClientHelper.doPost(endPoint, requestBody, APPLICATION_FORM_URLENCODED).responseData.toString()
                val responseJson = JSONObject(response)
                val data = responseJson.opt("data")
                // A reply whose data is missing or not an object changes nothing, not even the
                // stored previous reply.
                if (data == null || data !is JSONObject)
                    return
                if (GlobalData.getData("previous_inapp_notif") != null) {
                    val previousResponse = GlobalData.getData("previous_inapp_notif") as String
                    // Comparing the whole reply text keeps the same notice from being saved and
                    // counted twice on later calls.
                    if (previousResponse == response) {
                        return
                    }
                }
                GlobalData.addData("previous_inapp_notif", response)

                val bitmapUrl = data.optString("image", null)
                val actionLink = data.optString("deep_link", null)
                saveNotification(data, data.optString("image", null), actionLink)
                if (bitmapUrl != null)
                    runOnUiThread(InAppNotifRunnable(this, data, bitmapUrl, actionLink))

            } catch (e: Exception) {

            }
        }
    }

    /**
     * Appends one entry in the shape fetchNotifications reads back, stamped with the current time,
     * and adds one to the unread count: a missing or non-numeric count gives 1, and 2 gives 3. The
     * badge refresh is posted to the main thread because this runs on the start-up thread. Any
     * error drops the notice silently.
     */
    private fun saveNotification(notJson: JSONObject, bitmapUrl: String?, deepLink: String?) {
        val storedArray = GlobalData.getData("notification_list")
        try {
            val jobj = JSONObject()
            jobj.put("notif", notJson)
            jobj.put("bitmap", bitmapUrl)
            jobj.put("deep_link", deepLink)
            jobj.put("date_time", System.currentTimeMillis())
            val array: JSONArray = if (storedArray == null) {
                JSONArray()
            } else {
                JSONArray(storedArray.toString())
            }
            array.put(jobj)
            GlobalData.addData("notification_list", array.toString())
            // A saved notice is unread until it is opened from the list.
            GlobalData.addData("unread_notification", (((GlobalData.getData("unread_notification") as? String)?.toIntOrNull() ?: 0) + 1).toString())
            runOnUiThread { editNotifBadge() }
        } catch (ignored: Exception) {

        }

    }

    /**
     * Resets every tab icon to its idle look. Each tab handler calls this before marking its own
     * icon.
     */
    private fun unselectAllTabIcon() {
        findViewById<ImageView>(R.id.tab1_icon).setImageResource(R.drawable.home_inactive)
        findViewById<ImageView>(R.id.tab2_icon).setImageResource(R.drawable.perks_inactive)
        findViewById<ImageView>(R.id.tab2_icon).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        findViewById<ImageView>(R.id.tab_account_icon).setImageResource(R.drawable.account_inactive)
        findViewById<ImageView>(R.id.tab_discover_icon).setImageResource(R.drawable.discover_inactive)
        findViewById<ImageView>(R.id.tab_set_icon).setColorFilter(Color.parseColor("#959595"), PorterDuff.Mode.SRC_ATOP)

    }


    /**
     * Adds an All radio button and then one button per category from categoryListKey, and wires
     * the three reset buttons of the filter panel. It appends to the group, so a second call would
     * add the buttons again; onCreate calls it once.
     */
    private fun setupCategoryOptionsMenu() {
        val catList = GlobalData.getData("categoryListKey") as? ArrayList<Category> ?: ArrayList()
        val allRadioButton = RadioButton(this)
        allRadioButton.text = "All"
        // All clears the category choice through its own listener instead of storing a category.
        allRadioButton.setOnClickListener(ClearCategoryFilterClickListener)
        findViewById<RadioGroup>(R.id.category_options).addView(allRadioButton)
        for (category in catList) {
            val radioButton = RadioButton(this)
            radioButton.text = category.name
            radioButton.setOnClickListener(SelectCategoryClickListener(category))
            findViewById<RadioGroup>(R.id.category_options).addView(radioButton)
        }
        findViewById<Button>(R.id.reset_category_filter).setOnClickListener {
            GlobalData.removeData("selectedCategoryFilter")
            GlobalData.removeData("filter_by_post_body")
            findViewById<RadioGroup>(R.id.category_options).clearCheck()
        }
        findViewById<Button>(R.id.reset_location_filter).setOnClickListener {
            GlobalData.removeData("selectedLocationFilter")
            GlobalData.removeData("current_latitude")
            GlobalData.removeData("current_longitude")
            // Clearing the location group's check also fires its checked-change listener with id
            // -1, which runs only the listener's common clearing part.
            findViewById<RadioGroup>(R.id.location_group_radios).clearCheck()
        }
        findViewById<Button>(R.id.reset_brand_filter).setOnClickListener {
            GlobalData.removeData("selectedBrandFilter")
            findViewById<TextView>(R.id.select_brand_name_button).setText(R.string.brands_all)
            findViewById<EditText>(R.id.brand_input_search).setText("")
            findViewById<LinearLayout>(R.id.search_by_brand).visibility = View.GONE
        }
    }

    /**
     * Lists malls from mallListKey, which must hold a list because the cast is not a safe cast. A
     * click stores the Mall under selectedLocationFilter, shows its name on the button, and closes
     * the list by clicking the button.
     */
    private fun setupMallList() {
        val mallList: ArrayList<Mall> = GlobalData.getData("mallListKey") as ArrayList<Mall>
        findViewById<ListView>(R.id.location_listview).adapter = MallListAdapter(this, mallList)
        findViewById<ListView>(R.id.location_listview).isNestedScrollingEnabled = true
        findViewById<ListView>(R.id.location_listview).setOnItemClickListener { _, _, position, _ ->
            val selectedMall = mallList[position]
            GlobalData.addData("selectedLocationFilter", selectedMall)
            findViewById<TextView>(R.id.location_button).text = selectedMall.name
            findViewById<TextView>(R.id.location_button).performClick()

        }

    }

    /**
     * Reads provinces from the bundled cities.json each time City is chosen. Any read or parse
     * error is only logged and leaves the list as it was.
     */
    private fun setupCitySpinner() {
        try {
            val jsonText = Converter.readText(MainApplication.applicationContext(), "cities.json")
            val provinces = Province.makeList(jsonText)
            findViewById<ListView>(R.id.location_listview).adapter = ProvinceListAdapter(this, provinces)
            findViewById<ListView>(R.id.location_listview).isNestedScrollingEnabled = true
            findViewById<ListView>(R.id.location_listview).setOnItemClickListener { _, _, position, _ ->
                val selectedProvince = provinces[position]
                GlobalData.addData("selectedLocationFilter", selectedProvince)
                findViewById<TextView>(R.id.location_button).text = selectedProvince.name
                findViewById<TextView>(R.id.location_button).performClick()

            }
        } catch (e: Exception) {
            Logger.logErrorMessage(e.message)
        }
    }

    /**
     * Fills the brand list once from brandListKey, falling back to an empty list. A pick stores
     * the Brand under selectedBrandFilter, which both the apply and the sort buttons read, and
     * closes the list through the brand button.
     */
    private fun setupBrandList() {
        val brandList: ArrayList<Brand>? = GlobalData.getData("brandListKey") as? ArrayList<Brand>
                ?: ArrayList()
        findViewById<EditText?>(R.id.brand_input_search)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Brand filtering runs after each edit, unlike the location search, which filters in
            // onTextChanged.
            override fun afterTextChanged(s: Editable?) {
                val listView = findViewById<ListView>(R.id.brands_listview)
                (listView?.adapter as Filterable).filter(s.toString())
            }
        })
        findViewById<ListView>(R.id.brands_listview).adapter = BrandListAdapter(this, brandList!!)
        findViewById<ListView>(R.id.brands_listview).isNestedScrollingEnabled = true
        findViewById<ListView>(R.id.brands_listview).setOnItemClickListener { _, _, position, _ ->
            val selectedBrand = brandList[position]
            GlobalData.addData("selectedBrandFilter", selectedBrand)
            findViewById<TextView>(R.id.select_brand_name_button).text = selectedBrand.name
            findViewById<TextView>(R.id.select_brand_name_button).performClick()

        }
    }


    /**
     * Keeps the activity's own stack and counter in step with the FragmentManager. A tab root sits
     * alone on the stack at count 1; pushing a deal makes the stack [root, deal] and the count 2.
     * Back then pops the FragmentManager entry, drops the count to 1, pops the deal and peeks the
     * root into currentFragment. At a count of 1 or less the toolbar is reset, except on the
     * accounts screen, and the count is pinned at 1.
     */
    override fun onBackPressed() {
        // The tab bar that sign-in, profile update and preferences hide comes back on any back
        // press.
        if (findViewById<View>(R.id.custom_tab_layout) != null &&
                findViewById<View>(R.id.custom_tab_layout).visibility == View.GONE)
            findViewById<View?>(R.id.custom_tab_layout)?.visibility = View.VISIBLE
        // On the perks tab, back reloads the perks list through retry and nothing is popped.
        if (currentFragment is AllPerksFragment) {
            (currentFragment as AllPerksFragment).retry()
            return
        }
        supportFragmentManager.popBackStack()
        --backStackEntryCount
        if (!backStack.isEmpty()) {
            currentFragment = backStack.pop()
            if (!backStack.isEmpty()) {
                currentFragment = backStack.peek()
            }
        }
        if (backStackEntryCount <= 1) {
            // currentFragment is cleared when it is an all-deals list, so the event filter in
            // onFragmentInteraction stops ignoring other fragments.
            if (currentFragment is AllDealsFragment) {
                currentFragment = null
            }
            if (currentFragment !is AccountsFragment) {
                resetToolbar()
            }
            backStackEntryCount = 1
        }
    }

    /**
     * Gives the toolbar its root look: menu and bell visible, up arrow hidden, default title,
     * badge refreshed. addToBackStack sets the opposite look.
     */
    private fun resetToolbar() {
        findViewById<ImageView>(R.id.up_button).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.nav_button).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.notif_button).visibility = View.VISIBLE
        setTitle("SMAC")
        supportActionBar?.show()
        editNotifBadge()
    }

    /**
     * Runs parallel to the FragmentManager stack: tab handlers reset it to one root,
     * addToBackStack pushes onto it and onBackPressed pops it. Entries may be null because
     * currentFragment is nullable.
     */
    private val backStack = Stack<Fragment?>()
    /**
     * Depth counter paired with backStack; 1 means a tab root is showing.
     */
    private var backStackEntryCount = 1

    /**
     * Settings replaces the container without a back-stack entry and leaves backStack alone. Every
     * other fragment is added on top with a FragmentManager back-stack entry, gets the sub-screen
     * toolbar, and is counted and pushed onto the stack. Sign-in, profile update and preferences
     * also hide the bottom tab bar, which onBackPressed shows again.
     */
    override fun addToBackStack(fragment: Fragment) {
        currentFragment = fragment
        if (fragment is SettingsActivity.SettingsFragment) {
            backStackEntryCount = 1
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit()
            return
        } else if (currentFragment is SignInFragment
                || currentFragment is UpdateProfileFragment
                || currentFragment is PreferencesFragment) {
            findViewById<View?>(R.id.custom_tab_layout)?.visibility = View.GONE
        }

        supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .addToBackStack(null)
                .commit()
        // Sub-screens show the up arrow and hide the menu button, the bell and the badge.
        findViewById<ImageView>(R.id.up_button).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.nav_button).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.notif_button).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.notif_numbers)?.visibility = View.GONE

        // Account perks brings the action bar back, since the accounts screen beneath it hides it.
        if (fragment is MyAccountPerks) {
            supportActionBar?.show()
        }
        // These screens bring their own header, so the action bar is hidden.
        if (fragment is AllDealsFragment
                || fragment is UpdateProfileFragment
                || fragment is DealPageInfoFragment) {
            supportActionBar?.hide()
        }
        ++backStackEntryCount
        backStack.add(currentFragment)
    }

    /**
     * The fragment the activity treats as being on top. Filtering, back handling and the event
     * filter all branch on its type.
     */
    var currentFragment: Fragment? = null
    private var navHeaderView: View? = null
    /**
     * Set after the first spinner setup, so later drawer openings keep the spinner's adapter and
     * listener.
     */
    private var navListSetup = false
    /**
     * One formatter instance lets the single-card text remove it before adding it again, so the
     * watcher is never attached twice.
     */
    private val cardNumberFormatter = CardNumberFormatter()
    private var showSectionCode: String? = null

    /**
     * Binds the card list to the drawer spinner, once. Choosing an active card (status 1) that
     * differs from the loaded one shows its name, makes it the account's primary card, stores it
     * as loaded_card_key and reloads Home. Nothing switches while no card is loaded. Every
     * selection closes the drawer.
     */
    private fun setupCardList(navCardSpinner: Spinner, accounts: CardList) {
        if (navListSetup) return
        val adapter = CardListAdapter(this, accounts, this, 0, accounts
                .toArrayList())
        navCardSpinner.adapter = adapter
        navCardSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, view: View?, position: Int, id: Long) {

                val item = parentView?.adapter?.getItem(position)
                val acc = item as? Card

                if (acc != null && acc.status == 1) {
                    val loadedCard = GlobalData.getData("loaded_card_key") as? Card
                    if (loadedCard != null) {
                        if (acc != loadedCard) {
                            findViewById<TextView>(R.id.nav_user_name).text = acc.name
                            renewSmacAccountWithCard(acc)
                            GlobalData.addData("loaded_card_key", acc)
                            findViewById<LinearLayout?>(R.id.tab_home)?.performClick()

                        }
                    }
                }
                findViewById<DrawerLayout?>(R.id.drawer_layout)?.closeDrawers()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {

            }
        }
        navListSetup = true
    }

    /**
     * Copies the logged-in account with the card's number as its primary card and stores the copy
     * back. With no logged-in account nothing changes.
     */
    private fun renewSmacAccountWithCard(acc: Card) {

        val smacAccManager = AppController.getAccountManager()
        val loggedInAccount = smacAccManager.loggedInAccount
        val builder = loggedInAccount?.newBuilder()
        builder?.primaryCardNumber(acc.number)
        val newAccount = builder?.build()
        if (newAccount != null) {
            smacAccManager.loggedInAccount = newAccount
        }

    }

    /**
     * Builds the drawer for the current login state. Guests get a second header with login and
     * register buttons, added only while there is at most one header; signed-in users lose that
     * second header. The menu button's handler fills header 0 each time the drawer opens, and two
     * menu items are enabled for logged-in users only. It runs from onCreate and again after
     * sign-in.
     */
    private fun setupDrawer() {
        val userLoggedIn = Prefs.prefs.contains("users_logged_in")
        var headerView: View? = null
        if (!userLoggedIn) {
            headerView = layoutInflater.inflate(R.layout.nav_header_guest, null)
            navHeaderView = headerView
            val loginButton = headerView!!.findViewById<View>(R.id.login_button)
            // Login and register both restart the splash screen with the session cleared;
            // clearSessionAndExit sets the extras.
            loginButton.setOnClickListener { clearSessionAndExit(false, true) }

            val registerButton = headerView!!.findViewById<View>(R.id.register_button)
            registerButton.setOnClickListener { clearSessionAndExit(true, false) }

            if (findViewById<NavigationView>(R.id.nav_view).headerCount <= 1)
                findViewById<NavigationView>(R.id.nav_view).addHeaderView(headerView!!)
        } else {
            if (findViewById<NavigationView>(R.id.nav_view).headerCount > 1) {
                findViewById<NavigationView>(R.id.nav_view)
                        .removeHeaderView(findViewById<NavigationView>(R.id.nav_view)
                                .getHeaderView(1))
            }
        }

        findViewById<ImageView?>(R.id.nav_button)?.setOnClickListener {

            // Header 0 is read again on each open, so the first header is the one filled with
            // name, avatar and card number.
            headerView = findViewById<NavigationView?>(R.id.nav_view)
                    ?.getHeaderView(0)

            navHeaderView = headerView

            val navUserName = headerView!!.findViewById<TextView>(R.id.nav_user_name)
            val navCardNumber = headerView!!.findViewById<Spinner>(R.id.nav_card_number)
            val cardNumberText = headerView!!.findViewById<TextView>(R.id.card_number_text)
            val noCardNumberIcon = headerView!!.findViewById<View>(R.id.no_card_number)
            val profilePic = headerView!!.findViewById<ImageView>(R.id.nav_profile_pic)

            if (GlobalData.hasData("loaded_card_key")) {

                val selectedAccount = GlobalData.getData("loaded_card_key") as Card
                navUserName.text = selectedAccount.name

                // A stored code of 2 sets f, and any other stored code sets m. When nothing is
                // stored, the Card's own gender is used.
                if (Prefs.prefs.contains(selectedAccount.number + "-gender")) {
                    val gender = GlobalData.getData(selectedAccount.number + "-gender") as String
                    when (gender) {
                        "2" -> {
                            selectedAccount.gender = "f"
                        }
                        else -> selectedAccount.gender = "m"
                    }
                }

                // Only m gets the male avatar; every other value shows the female one.
                when (selectedAccount.gender!!.toLowerCase(Locale.US)) {
                    "m" -> profilePic.setImageResource(R.drawable.profile_avatar_male)
                    else -> profilePic.setImageResource(R.drawable.profile_avatar_female)
                }

            } else {

                // A logged-in user with no loaded card keeps whatever name the header already
                // shows.
                if (!userLoggedIn) {

                    navUserName.text = "Guest"
                    profilePic.setImageResource(R.drawable.profile_avatar_female)

                }
            }

            navCardNumber.visibility = View.VISIBLE
            noCardNumberIcon.visibility = View.GONE
            // More than one card shows the chooser spinner, exactly one card shows its number as
            // formatted text, and no card list shows the no-card icon.
            if (GlobalData.hasData("loaded_cards_key")) {
                val cardList = GlobalData.getData("loaded_cards_key")
                if (cardList is CardList) {
                    if (cardList.size() > 1) {
                        setupCardList(navCardNumber, cardList)
                    } else {
                        navCardNumber.visibility = View.INVISIBLE
                        cardNumberText.visibility = View.VISIBLE
                        // With one card, the first element of the list is that card.
                        val acc = cardList.toArrayList()[0] as Card
                        cardNumberText.removeTextChangedListener(cardNumberFormatter)
                        cardNumberText.addTextChangedListener(cardNumberFormatter)
                        cardNumberText.text = acc.number
                    }
                }

            } else {
                navCardNumber.visibility = View.GONE
                noCardNumberIcon.visibility = View.VISIBLE
            }
            findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START)
        }

        val u = GlobalData.hasData("users_logged_in")
        // The two card-related items are enabled only when GlobalData has a logged-in email.
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_manage_my_card)?.isEnabled = u
        findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_my_perks)?.isEnabled = u
        // For guests, the sign-out item becomes Exit. Its own click listener returns true, marking
        // the tap as handled, and clears the session without asking for confirmation.
        if (!u) {
            val i = findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_sign_out)
            i.setTitle(R.string.title_exit)
            i.setOnMenuItemClickListener { clearSessionAndExit();true }

        }
        // A new listener is set each time this runs; it only needs this activity.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(DrawerItemSelectedListener(this))

    }


    /**
     * Clears the session and restarts SplashActivity. With redirectToCreateAccount, only
     * create_account is sent and the task is kept, so finishing the splash returns here. Otherwise
     * the task is cleared and log_out is sent, plus log_in when redirectToLogin is set.
     * SplashActivity checks create_account, then log_in, then log_out, so log_in wins over
     * log_out.
     */
    fun clearSessionAndExit(redirectToCreateAccount: Boolean = false, redirectToLogin: Boolean = false) {
        clearSession()
        val i = Intent(this, SplashActivity::class.java)
        if (redirectToCreateAccount) {
            i.putExtra("create_account", redirectToCreateAccount)
        } else {
            if (redirectToLogin) {
                i.putExtra("log_in", redirectToLogin)
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.putExtra("log_out", true)
        }
        startActivity(i)
    }


    /**
     * Set just before a system permission request or a settings prompt. The next window-focus
     * gain, which follows that system UI, only clears it.
     */
    private var mPendingResult: Boolean = false

    /**
     * The permission dialog on screen, if any; promptGrantLocationPermission shows at most one.
     */
    private var mPermissionSnack: DialogFragment? = null
    /**
     * The enable-location snackbar on screen, if any. It is cleared when that snackbar is
     * dismissed.
     */
    private var mRequestSnack: Snackbar? = null

    private var mResolvableException: ResolvableApiException? = null

    /**
     * Losing focus stops location updates. On regaining focus, a pending request swallows this one
     * event; otherwise a permission that is now granted closes the permission dialog.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (!hasFocus) {
            stopListeningForLocationUpdates()
            return
        }

        if (mPendingResult) {
            mPendingResult = false
        } else if (hasPermission(COARSE_LOCATION) && (mPermissionSnack != null)) {
            mPermissionSnack!!.dismiss()
            mPermissionSnack = null
        }
    }

    /**
     * Shows the location dialog unless one is already up. required is passed on to
     * LocationDialog.newInstance.
     */
    private fun promptGrantLocationPermission(required: Boolean) {
        if (mPermissionSnack != null) {
            return
        }

        mPermissionSnack = LocationDialog.newInstance(required)
        mPermissionSnack!!.show(supportFragmentManager, null)
    }

    /**
     * Called back by LocationDialog. mPendingResult is set so the focus change caused by the
     * system prompt does not act.
     */
    override fun onRequestLocationPermission() {
        mPendingResult = true
        requestPermission(COARSE_LOCATION, CODE_REQUEST_COARSE_LOCATION)
    }

    /**
     * A single granted result starts the nearby lookup. A denial shows the dialog again, with the
     * rationale flag the system reports now.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String?>,
                                            grantResults: IntArray) {
        if (requestCode == CODE_REQUEST_COARSE_LOCATION) {
            if (grantResults.size == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startListeningForLocationUpdates()
            } else {
                promptGrantLocationPermission(shouldShowPermissionRationale(COARSE_LOCATION))
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Checks the device location settings against the request before asking for updates. Success
     * goes to onSuccess and failure to onFailure; both listeners are scoped to this activity, so
     * they are dropped when it stops.
     */
    private fun startListeningForLocationUpdates() {
        findViewById<TextView>(R.id.location_button)?.text = "Nearby"
        val request = LocationSettingsRequest.Builder()
                .addLocationRequest(makeLocationRequest())
                .build()

        LocationServices.getSettingsClient(this)
                .checkLocationSettings(request)
                .addOnSuccessListener(this, this)
                .addOnFailureListener(this, this)
    }

    @SuppressLint("MissingPermission")
    override fun onSuccess(response: LocationSettingsResponse) {
        if (mRequestSnack != null) {
            mRequestSnack!!.dismiss()
            mRequestSnack = null
        }


        if (mLocationProvider == null) {
            mLocationProvider = LocationServices.getFusedLocationProviderClient(this)

        }

        mLocationProvider!!.requestLocationUpdates(makeLocationRequest(),
                mLocationCallback, null)
    }

    /**
     * Stores the whole list, and the first fix's coordinates as floats. The apply and sort buttons
     * read these as latitude and longitude.
     */
    private fun filterMallLocations(locations: List<Location>) {
        GlobalData.addData("current_locations", locations)
        GlobalData.addData("current_latitude", locations[0].latitude.toFloat())
        GlobalData.addData("current_longitude", locations[0].longitude.toFloat())
    }

    private fun stopListeningForLocationUpdates() {
        if (mLocationProvider != null) {
            mLocationProvider!!.removeLocationUpdates(mLocationCallback)
        }
    }

    private var mLocationProvider: FusedLocationProviderClient? = null

    /**
     * Only resolvable settings failures prompt the snackbar. Other errors leave the location
     * button reading Nearby with no coordinates stored.
     */
    override fun onFailure(exception: Exception) {
        if (exception !is ResolvableApiException) {
            return
        }

        promptEnableLocationService()
        mPendingResult = true
    }

    /**
     * A result for the location-resolution request retries the lookup on OK and prompts again
     * otherwise. Every other request goes to the base class.
     */
    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {
        if (requestCode == CODE_RESOLVE_LOCATION) {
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
     * Shows one indefinite snackbar whose action opens the system location settings. The dismiss
     * callback clears the field only while it still points to this snackbar, so a newer one is not
     * lost.
     */
    private fun promptEnableLocationService() {
        if (mRequestSnack != null) {
            return
        }

        mRequestSnack = Snackbar.make(findViewById(R.id.drawer_layout),
                R.string.msg_location_permission, Snackbar.LENGTH_INDEFINITE)

        mRequestSnack!!.setAction(R.string.action_permission_settings) { MainApplication.instance?.openLocationSettings(this@MainActivity) }

        mRequestSnack!!.setActionTextColor(Color.WHITE)
        mRequestSnack!!.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                if (mRequestSnack == transientBottomBar) mRequestSnack = null
            }
        })


        mRequestSnack!!.show()
    }


    /**
     * Each fix goes straight into the stored nearby coordinates.
     */
    private val mLocationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            filterMallLocations(result.locations)
        }
    }


    /**
     * Asks for a single balanced-power fix, after which updates stop because numUpdates is 1. The
     * intervals are in milliseconds.
     */
    private fun makeLocationRequest(): LocationRequest {
        val request = LocationRequest()
        request.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        request.interval = 10000
        request.fastestInterval = 5000
        request.numUpdates = 1

        return request
    }

    /**
     * Posts the consent form as JSON to the loyalty form endpoint and returns the raw reply
     * without reading it. The channel falls back to the advisory channel when nscons_channel is
     * unset. When no card is loaded and the login JSON lacks LoginDetails.PrimaryCard, the JSON
     * lookup throws, and changeCons catches and logs it.
     */
    @Throws(IOException::class)
    private fun applyCons(email: String, versionNum: String = "TC SERIES OF 2017 VERSION 04 RELEASED ON MAY 29, 2019 | PP SERIES " +
            "OF 2017 VERSION 05 RELEASED ON MAY 29, 2019"): HttpClientResponse {
        val channel = (GlobalData.getData("nscons_channel") as? String) ?: "SMAC Android-Member Advisory"
        // The advisory's consent is sent at start-up, before Home has loaded a card: the login's
        // primary card stands in until then.
        val cardNumber = (GlobalData.getData("loaded_card_key") as? Card)?.number ?: JSONObject(
                GlobalData.getData("loaded_login_json_string").toString()).getJSONObject("LoginDetails").getString("PrimaryCard")
        // Each field carries its value plus flags telling the server whether it is encrypted and
        // part of the hash. The email is quoted by JSONObject.quote; the other values are
        // interpolated into the text as they are.
        val json = """{
    "RequestFormat": {
        "value": "NsConsRequest",
        "encrypted": "0",
        "hash": "0"
    },
    "FunctionCode": {
        "value": "NSCONS",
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
    "Email": {
        "value": ${JSONObject.quote(email)},
        "encrypted": "1",
        "hash": "1"
    },
    "CardNumber": {
        "value": "$cardNumber",
        "encrypted": "1",
        "hash": "1"
    },
    "Channel": {
        "value": "$channel",
        "encrypted": "1",
        "hash": "1"
    },
    "TCversion": {
        "value": "$versionNum",
        "encrypted": "1",
        "hash": "1"
    }
}"""
        val endPoint = MainApplication.endpoint +
                "/v1/loyalty/form"
        return HttpClientHelper.doPost(endPoint,
                json, APPLICATION_JSON)

    }

    /**
     * The request codes are matched in onRequestPermissionsResult and onActivityResult. The
     * content types go to HttpClientHelper.doPost: form encoding for the token and notice posts,
     * JSON for the consent form.
     */
    companion object {
        private const val CODE_REQUEST_COARSE_LOCATION = 4298
        private const val CODE_RESOLVE_LOCATION = 20507
        private const val COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
        private const val APPLICATION_FORM_URLENCODED = "application/x-www-form-urlencoded"
        private const val APPLICATION_JSON = "application/json; charset=UTF8"
    }

}
