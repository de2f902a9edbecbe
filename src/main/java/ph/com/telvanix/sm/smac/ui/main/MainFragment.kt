/*
 * Builds the home screen: a card summary at the top and a stack of perk sections below, filled
 * from MainViewModel responses. retry() starts the flow. A String under "users_logged_in" in
 * GlobalData counts as a logged-in user and triggers "get_acc"; its CardList reply fills the card
 * block, then AppModuleLoader or "load_section" runs. Guests go straight to "load_section", whose
 * ArrayList reply becomes the perk sections. Each deal row is registered in dealViewHolderMap by
 * deal id, so a wishlist tap can update every copy of that deal on screen. A second view model
 * fetches member details to pick the avatar, and the gender it reports is cached by card number.
 */
package ph.com.telvanix.sm.smac.ui.main

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.digitalanalytics.api.DigitalAnalytics
import com.squareup.picasso.Picasso

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import ph.com.telvanix.sm.smac.AppModuleLoader
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.event.CardNumberFormatter
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.OnFragmentInteractionListener
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.activities.MainActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.DealViewUtils
import ph.com.telvanix.sm.smac.ui.perks.ShowAllDealsFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem
import ph.com.telvanix.sm.smac.ui.register.RegisterViewModel
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails
import ph.com.telvanix.sm.smac.ui.signin.GuestModeDialog
import ph.com.telvanix.sm.smac.ui.signin.SignInFragment
import ph.com.telvanix.sm.smac.ui.virtualcard.VirtualCardDialogFragment
import ph.com.telvanix.smac.core.AppController

class MainFragment : BaseFragment() {

    /**
     * Set in onCreateView and read by most methods here; it is the same view that requireView()
     * returns once the view exists.
     */
    private lateinit var rootView: View
    private lateinit var viewModel: MainViewModel
    private lateinit var registerViewModel: RegisterViewModel
    /**
     * Assigned in the favorite-button listener to the heart that was tapped last.
     */
    private lateinit var selectedFavoriteButton: ImageView

    companion object {

        fun newInstance(): MainFragment {
            return MainFragment()
        }

        /**
         * Lives in the companion, so all instances share it for the life of the process. Keys are
         * "<cardNumber>-gender", so member data is fetched at most once per card number until the
         * process ends.
         */
        private val memCache = HashMap<String, Any>()
    }

    /**
     * Sync success and sync failure both load the perk sections, so the home list appears whether
     * or not module sync works.
     */
    private val appModuleLoaderCallback = object : AppModuleLoader.Callback {
        override fun onSynced() {
            viewModel.execute<Any>("load_section")
        }

        override fun onSyncError() {
            viewModel.execute<Any>("load_section")
        }
    }

    /**
     * Pairs a deal model with the row view inflated for it, so the row's icon and its own DealItem
     * can be updated together.
     */
    private data class DealViewHolder(val dealItem: DealItem, val parentView: View)

    /**
     * Maps a deal id to every row showing that deal; the same deal can appear in several sections.
     * loadSections clears it before a reload.
     */
    private val dealViewHolderMap: HashMap<String, DealViewHolderList> = HashMap()
    private val cardNumberFormatter = CardNumberFormatter()

    private inner class DealViewHolderList() {
        val list: ArrayList<DealViewHolder> = ArrayList<DealViewHolder>()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.main_fragment, container, false)
        return rootView
    }

    /**
     * The view models are created and observed before retry() runs, because retry() calls
     * execute() and its reply must reach onResponseReceived through the observer.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MainApplication.getInstance()?.firePageView("SMAC14")
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        viewModel.context = activity
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so
        // callbacks never touch a dead rootView.
        viewModel.response.observe(viewLifecycleOwner, Observer<Any> { response -> onResponseReceived(response) })
        registerViewModel = ViewModelProviders.of(this).get(RegisterViewModel::class.java)
        registerViewModel.context = activity as Context
        // The emitted value is ignored; the member data is read from
        // MainApplication.getImportantApiResult(). The avatar comes from gender ("2" gives female,
        // else male), and the gender is cached in memCache and GlobalData under
        // "<cardNumber>-gender" for onResponseReceived to reuse.
        registerViewModel.response.observe(viewLifecycleOwner, Observer<Any> { response ->
            doneLoadingFragment()
            if (null == MainApplication.getImportantApiResult()) {
                onFragmentInteractionListener?.onSystemError("Uh Oh", "Server error. Member data not found.")
            } else {
                val memberDetails = MainApplication.getImportantApiResult() as MemberDetails
                val profilePic = rootView.findViewById<ImageView>(R.id.profile_pic)
                when (memberDetails.gender) {
                    "2" -> profilePic?.setImageResource(R.drawable.profile_avatar_female)
                    else -> profilePic?.setImageResource(R.drawable.profile_avatar_male)
                }
                memCache[memberDetails.cardNumber + "-gender"] = memberDetails.gender
                GlobalData.addData(memberDetails.cardNumber + "-gender", memberDetails.gender)
            }
        })
        // The sign-in button inside the guest overlay (locker2) only pushes SignInFragment when
        // the host is MainActivity.
        rootView.findViewById<View>(R.id.locker2)
                .findViewById<View>(R.id.login_rtp)
                .setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                if (activity is MainActivity) {
                                    (activity as? MainActivity)?.addToBackStack(SignInFragment.newInstance())
                                }
                            }
                        }
                )
        requireView()
                .findViewById<ImageView>(R.id.goto_account)
                .setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // Login here is judged by the "users_logged_in" key in Prefs; guests get a
                        // dialog instead of the account screen.
                        if(Prefs.prefs.contains("users_logged_in")) {
                            // The listener receives index 0 here, 1 for discover and 2 for my
                            // perks.
                            onFragmentInteractionListener?.onFragmentInteraction(this@MainFragment, 0)
                        } else {
                            GuestModeDialog.newInstance("You must be logged in to\nview this section.").show(childFragmentManager, null)
                        }
                    }
                })

        requireView()
                .findViewById<ImageView>(R.id.goto_discover)
                .setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        onFragmentInteractionListener?.onFragmentInteraction(this@MainFragment, 1)
                    }
                })

        requireView()
                .findViewById<ImageView>(R.id.goto_myperks)
                .setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        onFragmentInteractionListener?.onFragmentInteraction(this@MainFragment, 2)
                    }
                })

        // The date label is filled right away; onResponseReceived writes it again once a card
        // arrives.
        retry()
        val dateFormatter = SimpleDateFormat("MMM dd, yyyy")
        val dateToday = requireView().findViewById<TextView>(R.id.date_today)
        dateToday.text = "As of " + dateFormatter.format(Date())
    }

    /**
     * A String under "users_logged_in" is sent as the argument of "get_acc". Any other value, null
     * included, is a guest, and only the sections load.
     */
    override fun retry() {
        val data = GlobalData.getData("users_logged_in")
        if (data is String) {
            loadingFragment()
            viewModel.execute("get_acc", data.toString())
        } else {
            loadSections()
        }
    }

    /**
     * Shows the compact account block, hides the guest overlay for logged-in users and shows it
     * for guests. It drops all row registrations before asking for fresh sections.
     */
    private fun loadSections() {
        loadingFragment()
        requireView().findViewById<View>(R.id.include_account_compact_info)?.let { it.visibility = View.VISIBLE }
        if (GlobalData.getData("users_logged_in") is String) {
            rootView.findViewById<View>(R.id.locker2).visibility = View.GONE
        } else {
            rootView.findViewById<View>(R.id.locker2).visibility = View.VISIBLE
        }
        dealViewHolderMap.clear()
        viewModel.execute<Any>("load_section")
    }

    /**
     * Returns true only when the JSON reply has "success" set to true. A reply with success false
     * rebuilds the sections from the server. A null or unparsable reply throws inside the try and
     * returns false without a reload.
     */
    override fun processWishlistResponse(result: HttpClientResponse?): Boolean {
        try {
            val json = JSONObject(result?.responseData as String)
            if (json.getBoolean("success")) {
                return true
            } else {
                loadSections()
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * When both the login JSON and the account JSON are in GlobalData, AppModuleLoader runs and
     * its callback loads the sections. Otherwise "load_section" runs at once. Either path ends in
     * one section load.
     */
    private fun loadSmacAccountNiLouie() {
        val loggedInJson = GlobalData.getData("loaded_login_json_string") as String?
        val accJson = GlobalData.getData("acc_json") as String?
        if (loggedInJson != null && accJson != null) {
            loadingFragment()
            AppModuleLoader.load(loggedInJson, accJson, appModuleLoaderCallback)
        } else {
            loadingFragment()
            viewModel.execute("load_section")
        }
    }

    /**
     * Inflates against root only for layout params (attachToRoot false); displaySections adds the
     * result itself.
     */
    private fun makeBannerCanvas(imageUrls: ArrayList<String>, root: ViewGroup): View? {
        val v = layoutInflater.inflate(R.layout.discover_homepage_banners, root, false)
        val viewpager = v.findViewById<ViewPager>(R.id.viewpager_discover_banners)
        viewpager.adapter = ImageAdapter(imageUrls)
        return v
    }

    /**
     * Dispatches on the reply type: a list becomes perk sections, a CardList fills the card block,
     * an Exception means a network problem, and a String means a malformed server reply. Any other
     * type only ends the loading state.
     */
    override fun onResponseReceived(data: Any?) {
        doneLoadingFragment()
        if (data is ArrayList<*>) {
            // Unchecked cast: any list from the view model is treated as a list of PerksItem.
            displaySections(data as ArrayList<PerksItem>)
        } else if (data is CardList) {
            // With no cards the card block is hidden and the method returns early, so no sections
            // load on this path.
            if (data.size() == 0) {
                rootView.findViewById<View>(R.id.card_info_layout).visibility = View.GONE
                onFragmentInteractionListener?.onSystemError("System Error", "Error retrieving list of cards. Please try again later.")
                return
            } else {
                // Defaults to the first card. A Card stored earlier under "loaded_card_key" wins,
                // so the chosen card survives reloads. If that key holds something else, the cast
                // fails and the first card replaces it.
                var card: Card = data[0]
                if (GlobalData.hasData("loaded_card_key")) {
                    try {
                        card = GlobalData.getData("loaded_card_key") as Card
                    } catch (e: ClassCastException) {
                        GlobalData.addData("loaded_card_key", card)
                    }
                }
                rootView.findViewById<View>(R.id.locker).visibility = View.GONE
                rootView.findViewById<View>(R.id.locker2).visibility = View.GONE
                if (card.isPrestige) {
                    rootView.findViewById<View>(R.id.bg).visibility = View.GONE
                    rootView.findViewById<View>(R.id.bg_prestige).visibility = View.VISIBLE
                }
                val nameOnCard = rootView.findViewById<TextView>(R.id.name_on_card)
                val cardStatus = rootView.findViewById<TextView>(R.id.card_status)
                val cardNumber = rootView.findViewById<TextView>(R.id.card_number)
                val smacBalance = rootView.findViewById<TextView>(R.id.smac_balance)
                val goal = rootView.findViewById<TextView>(R.id.goal)
                val asOf = rootView.findViewById<TextView>(R.id.date_today)
                val rtpProgressbar = rootView.findViewById<ProgressBar>(R.id.rtp_progress)
                val profileGenderImage = rootView.findViewById<ImageView>(R.id.profile_pic)

                // When caching is on and Prefs holds the key, the GlobalData value under the same
                // "<number>-gender" key overrides card.gender.
                if (GlobalData.useGenderCaching
                        && Prefs.prefs.contains("${card.number}-gender")) {
                    // Cached member gender "2" is female, anything else is male
                    val cachedGender = GlobalData.getData("${card.number}-gender") as String
                    card.gender = when (cachedGender) {
                        "2" -> "f"
                        else -> "m"
                    }
                }

                // Only "m" sets an image here; any other value leaves the avatar as it already is.
                when (card.gender.toLowerCase()) {
                    "m" -> profileGenderImage?.setImageResource(R.drawable.profile_avatar_male)
                }

                nameOnCard?.text = "Hi, ${card.firstName}"

                // Removing before adding keeps exactly one copy of the watcher when this runs for
                // repeated responses. Attaching it before setting the text lets it see the new
                // number.
                cardNumber.removeTextChangedListener(cardNumberFormatter)
                cardNumber.addTextChangedListener(cardNumberFormatter)
                cardNumber?.text = card.number
                cardStatus?.text = "Membership status: ${card.membershipStatus}"
                val dateFormatter = SimpleDateFormat("MMM dd, yyyy")
                // Grouped with no decimals, e.g. a balance of 1234567 shows "1,234,567 Pts". rtp
                // is what is left to reach the goal: goal 10000 and spending 7500 show "2,500",
                // and spending past the goal gives a negative number.
                val decimalFormat = DecimalFormat("#,##0")
                val rtp = card.goal - card.spending
                val balance = card.balance.toInt()
                smacBalance.text = "${decimalFormat.format(balance)} Pts"
                goal?.text = decimalFormat.format(rtp).toString()
                asOf.text = "As of " + dateFormatter.format(Date())

                rtpProgressbar?.setMax(100)
                // Spending as a percentage of the goal, with any fraction dropped by toInt.
                // ProgressBar clamps a value above the max of 100.
                var progress = (card.spending / card.goal * 100).toInt()
                rtpProgressbar?.setIndeterminate(false)
                rtpProgressbar?.setProgress(progress)

                renewSmacAccountWithCard(card)
                // Storing the card and the whole list lets the next CardList reply pick the same
                // card (see the "loaded_card_key" check above).
                GlobalData.addData("loaded_card_key", card)
                GlobalData.addData("loaded_cards_key", data)
                smacBalance.visibility = View.VISIBLE
                asOf.visibility = View.VISIBLE

                requireView().findViewById<View>(R.id.include_account_compact_info)?.visibility = View.VISIBLE
                rootView.findViewById<View>(R.id.card_info_layout).visibility = View.VISIBLE
                // A tap on the card shows it as a virtual card (QR) when the account allows one.
                rootView.findViewById<View>(R.id.card_info_layout).setOnClickListener {
                    if (AppController.getAccountManager().getLoggedInAccount()?.shouldDisplayVirtualCard() == true)
                        VirtualCardDialogFragment().show(childFragmentManager, null)
                }

                // Sections load only after the card block is filled, so card data comes first on
                // the logged-in path.
                loadSmacAccountNiLouie()
                // Member data is requested only while memCache lacks this card's gender; the
                // register observer fills it in.
                if (GlobalData.useGenderCaching
                        && !hasCachedMemdataGender(card.number)) {
                    loadingFragment()
                    registerViewModel.getMemberData(card.number)
                }
            }
        } else if (data is Exception) {
            onInternetProblem()
            doneLoadingFragment()
        } else if (data is String) {
            onFragmentInteractionListener?.onSystemError("System Error", "The server did not respond properly. Please try again later.")
            return
        }
    }

    private fun hasCachedMemdataGender(cardNumber: String): Boolean {
        return memCache?.containsKey("${cardNumber}-gender")!!
    }

    /**
     * Rebuilds the section container from scratch. A "banners" section (any case) becomes an image
     * pager of its deals' URLs, and every other section becomes a perk list. The "what's new"
     * section is also stored in GlobalData.
     */
    private fun displaySections(arrayList: ArrayList<PerksItem>) {
        loadingFragment()
        val rootViewLinearLayout = requireView().findViewById<LinearLayout>(R.id.all_perk_container)
        rootViewLinearLayout.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        for (perkItem in arrayList) {
            // Lower-cased exact match, so "What's New" matches but "New Deals" does not.
            if (perkItem.perksItemName?.toLowerCase() == "what's new") {
                GlobalData.addData("whats_new", perkItem)
            }
            val view = if (perkItem.perksItemName!!.equals("banners", true)) {
                val imageListUrl = ArrayList<String>()
                perkItem.dealContent!!.forEach { deal ->
                    imageListUrl.add(deal.imageUrl)
                }
                makeBannerCanvas(imageListUrl, requireView().findViewById<LinearLayout>(R.id.all_perk_container))
            } else {
                makePerkCanvas(inflater, perkItem)
            }

            requireView().findViewById<LinearLayout>(R.id.all_perk_container).addView(view)
        }
        doneLoadingFragment()
    }

    /**
     * Applies deal.isWishlisted to every row registered under deal.id. It sets each row's heart
     * and its own DealItem copy, since the same deal in another section may be a separate object.
     * Values other than 0 and 1 leave rows unchanged.
     */
    private fun toggleWishlistButtonState(deal: DealItem) {
        val dealViewHolderList = dealViewHolderMap[deal.id]
        dealViewHolderList?.list?.let { dealViewHolderList ->
            dealViewHolderList.forEach {
                it.parentView.findViewById<ImageView>(R.id.button_favorite).apply {
                    when (deal.isWishlisted) {
                        0 -> {
                            this.setImageResource(R.drawable.heart_outline)
                            it.dealItem.isWishlisted = 0
                        }
                        1 -> {
                            this.setImageResource(R.drawable.heart_solid)
                            it.dealItem.isWishlisted = 1
                        }
                    }
                }
            }
        }
    }

    private fun makePerkCanvas(inflater: LayoutInflater, perkItem: PerksItem): View? {
        // Inflated without a parent; displaySections attaches the returned view.
        val v = inflater.inflate(R.layout.fragment_perk_list, null, false)
        val allPerksContainer = v.findViewById<LinearLayout>(R.id.all_deals_container)
        val perksSectionText = v.findViewById<TextView>(R.id.section_name)
        perksSectionText.text = perkItem.perksItemName
        val viewAllDeals = v.findViewById<TextView>(R.id.show_all_deals_button)

        // Case-insensitive substring checks, so "What's New" counts as new. A name with both "new"
        // and "prestige" gets prestige styling but the new-section row text below.
        val isNewPerk = perkItem.perksItemName!!.contains("new", true)
        val isPrestigePerk = perkItem.perksItemName!!.contains("prestige", true)
        // Both "members only" and prestige sections write "exclusive_promo", so the last such
        // section in the list wins.
        if (perkItem.perksItemName!!.contains("members only", true)) {
            GlobalData.addData("exclusive_promo", perkItem)
        }
        if (isPrestigePerk) {
            v.setBackgroundColor(Color.parseColor("#909BA2"))
            perksSectionText.setTextColor(Color.WHITE)
            perksSectionText.text = "Prestige Exclusives"
            viewAllDeals.setTextColor(Color.WHITE)
            GlobalData.addData("exclusive_promo", perkItem)
        } else {
            viewAllDeals.setTextColor(Color.parseColor("#0EB7E1"))
        }
        // Assumes the host activity implements TransactionalFragment. The section name and code
        // are passed to the full deal list.
        viewAllDeals.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                DigitalAnalytics.fireElement("onClick", perkItem.perksItemName, null)
                (activity as TransactionalFragment).addToBackStack(
                        ShowAllDealsFragment.newInstance(perkItem.perksItemName!!, perkItem.code!!))
            }
        })
        for (deal in perkItem.dealContent!!) {
            val eachDeal = inflater.inflate(R.layout.fragment_deal_item_vertical_layout, allPerksContainer, false)
            val dealImage = eachDeal.findViewById<ImageView>(R.id.deal_thumbnail)
            val dealTitle = eachDeal.findViewById<TextView>(R.id.deals_name)
            val dealDrsc = eachDeal.findViewById<TextView>(R.id.deals_description)
            val dealUntill = eachDeal.findViewById<TextView>(R.id.deals_valid_until)
            val favorite = eachDeal.findViewById<ImageView>(R.id.button_favorite)
            // Only acts when logged in; a guest's tap does nothing. The wishlist flag flips at
            // once without waiting for the save or remove task, then the heart is redrawn and
            // pushed to the other rows of the same deal.
            favorite.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if (GlobalData.hasData("users_logged_in")) {
                        val fanId = GlobalData.getData("users_logged_in") as String
                        val dealId = deal.id
                        selectedFavoriteButton = favorite
                        if(deal.isWishlisted == 0) {
                            SaveToWishlistTask().execute(fanId, dealId)
                            deal.isWishlisted = 1
                        } else {
                            RemoveFromWishlistTask().execute(fanId, dealId)
                            deal.isWishlisted = 0
                        }
                        when (deal.isWishlisted) {
                            0 -> favorite.setImageResource(R.drawable.heart_outline)
                            1 -> favorite.setImageResource(R.drawable.heart_solid)
                        }
                        toggleWishlistButtonState(deal)

                    }
                }
            })

            // Sets the starting heart from the server value; values other than 0 or 1 keep the
            // layout's default icon.
            when (deal.isWishlisted) {
                0 -> favorite.setImageResource(R.drawable.heart_outline)
                1 -> favorite.setImageResource(R.drawable.heart_solid)
            }
            // A blank URL skips loading and keeps the layout's placeholder image.
            if (!deal.imageUrl.isBlank()) {
                Picasso.get().load(deal.imageUrl).error(R.drawable.ic_error_loading).into(dealImage)
            }

            // All three branches fill the same texts. The new branch limits the description to one
            // line, and the prestige branch also forces the three views visible.
            if (isNewPerk) {
                dealTitle.text = deal.headLine
                dealUntill.text = "Until ${END_DATE_FORMATTER.format(deal.endsOnDate)}"
                dealDrsc.text = deal.category?.name
                dealDrsc.setLines(1)
            } else if (isPrestigePerk) {
                dealTitle.visibility = View.VISIBLE
                dealDrsc.visibility = View.VISIBLE
                dealUntill.visibility = View.VISIBLE
                dealTitle.text = deal.headLine
                dealDrsc.text = deal.category?.name
                dealUntill.text = "Until ${END_DATE_FORMATTER.format(deal.endsOnDate)}"
            } else {
                dealTitle.text = deal.headLine
                dealDrsc.text = deal.category?.name
                dealUntill.text = "Until ${END_DATE_FORMATTER.format(deal.endsOnDate)}"
            }

            // A row tap sends a "view_details" event carrying this deal to the listener.
            eachDeal.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    DigitalAnalytics.fireElement("Home Perk Item onClick", deal.brandName, null)
                    val event = FragmentInteractionEvent()
                    event.command = "view_details"
                    event.data = deal
                    onFragmentInteractionListener?.onFragmentInteraction(this@MainFragment, event)
                }

            })
            // Any nonzero redeemStatus shows the redeemed overlay.
            if (deal.redeemStatus != 0) {
                val redeemed = eachDeal.findViewById<View>(R.id.redeemed_layout)
                redeemed.visibility = View.VISIBLE
            }
            DealViewUtils.setLeftLabelText(eachDeal.findViewById<View>(R.id.perks_left) as TextView, deal)

            allPerksContainer.addView(eachDeal)
            // Registered after the row is added, so a later wishlist tap in any section reaches
            // this row too.
            addToDealViewHolderMap(deal, eachDeal)
        }
        return v
    }

    /**
     * Creates the list the first time an id is seen and appends otherwise. A deal id in two
     * sections ends with two holders. The put is repeated harmlessly when the list already
     * existed.
     */
    private fun addToDealViewHolderMap(deal: DealItem, dealView: View) {
        val dealViewHolder = DealViewHolder(deal, dealView)
        var dealViewHolderList = dealViewHolderMap.get(deal.id)

        if(dealViewHolderList == null) {
            dealViewHolderList = DealViewHolderList()
        }

        dealViewHolderList!!.list.add(dealViewHolder)
        dealViewHolderMap.put(deal.id, dealViewHolderList)
    }

    /**
     * Pages one banner image per URL; pages are inflated on demand and removed by destroyItem.
     */
    private inner class ImageAdapter internal constructor(var imageUrls: ArrayList<String>) : PagerAdapter() {
        var mLayoutInflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return imageUrls.size
        }

        /**
         * Uses the page view as its own key object. The cast requires the banner item layout's
         * root to be a LinearLayout, and destroyItem relies on the same cast.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj as LinearLayout
        }

        /**
         * Adds the inflated page to the pager and returns it as the key that isViewFromObject
         * compares.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = mLayoutInflater.inflate(R.layout.discover_homepage_banners_pager_item, container, false)
            val imageView = view.findViewById(R.id.banner_image_view) as ImageView
            val imageUrl = imageUrls[position]

            if (!imageUrl.isBlank()) {
                Picasso.get().load(imageUrls[position]).error(R.drawable.ic_error_loading).into(imageView)
            }
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as LinearLayout)
        }
    }
}
