/*
 * Shows one deal's detail page with its redemption, wishlist, calendar and share actions. The
 * DealItem passed to newInstance is only a seed. retry posts its id and the logged-in email to
 * DealPageInfoViewModel, and onResponseReceived replaces dealItem with the fetched detail before
 * binding every view. retry runs on first creation, on pull-to-refresh and after
 * RedeemDealActivity returns RESULT_OK, so the redemption state is redrawn from fresh data.
 * setupRedemptionViews picks the redeem button's label and enabled state through checks in a fixed
 * order, and a per-member wait runs a once-per-second countdown on the button.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.digitalanalytics.api.DigitalAnalytics
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout
import com.squareup.picasso.Picasso

import java.net.URLEncoder
import java.util.Date

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.fragment_deal_page_info.*

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Mall
import ph.com.telvanix.sm.smac.data.Prefs
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.activities.RedeemDealActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.signin.GuestModeDialog
import ph.com.telvanix.smac.core.utils.UiUtils

/**
 * Bundle key shared by newInstance and onCreateView.
 */
private const val ARG_DEAL_ITEM = "Deal Item"

/**
 * Request code that onActivityResult matches to the redemption screen.
 */
private const val REQ_REDEEM = 15667

/**
 * Logs an analytics event, then opens the device's calendar insert screen filled in with the
 * deal's headline, description, start time and end time, marked tentative with an alarm. Both
 * dates must be non-null or this throws before anything opens; when no calendar app is available,
 * a short toast is shown instead.
 */
private fun addToCalendar(dealItem: DealItem, context: Context) {

    DigitalAnalytics.fireElement("DealInfo - Add To Calendar Button onClick", dealItem.brandName, null)

    val intent = Intent(Intent.ACTION_INSERT)
    intent.data = CalendarContract.Events.CONTENT_URI
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    intent.putExtra(CalendarContract.Events.TITLE, dealItem.headLine)
    intent.putExtra(CalendarContract.Events.DESCRIPTION, dealItem.description)
    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, dealItem.startsOnDate!!.time)
    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, dealItem.endsOnDate!!.time)

    intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE)
    intent.putExtra(CalendarContract.Events.HAS_ALARM, 1)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.error_intent_calendar, Toast.LENGTH_SHORT).show()
    }
}

class DealPageInfoFragment : BaseFragment() {

    private lateinit var viewModel: DealPageInfoViewModel
    private lateinit var rootView: View
    private lateinit var dealItem: DealItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Sets the refresh library's default header class before the layout holding the refresh
        // view is inflated.
        TwinklingRefreshLayout.setDefaultHeader(ProgressLayout::class.java.name)

        // Throws unless the fragment was built through newInstance, which stores the deal under
        // ARG_DEAL_ITEM.
        dealItem = arguments!!.getParcelable(ARG_DEAL_ITEM)!!
        rootView = inflater.inflate(R.layout.fragment_deal_page_info, container, false)

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(DealPageInfoViewModel::class.java)
        viewModel.response.observe(viewLifecycleOwner, Observer { onResponseReceived(it) })

        // Left blank until the detail arrives and setupRedemptionViews picks the label.
        btn_redeem_deal?.text = ""

        up_button?.setOnClickListener { activity?.onBackPressed() }

        // Pull-to-refresh reloads the detail, and retry ends the pull indicator right away.
        refresh_layout.setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                retry()
            }
        })

        retry()
    }

    override fun retry() {
        loadingFragment()

        refresh_layout.finishRefreshing()

        var url = "id=" + dealItem.id

        if (GlobalData.hasData("users_logged_in")) {
            url += "&email=" + URLEncoder.encode(GlobalData.getData("users_logged_in").toString(), "UTF-8")
        }

        viewModel.execute<Any>(url)
    }

    /**
     * Lists the malls from the fetched dealItem; each row's layout must be a CheckedTextView or
     * the cast throws.
     */
    private fun setupBrandList() {
        val context = requireContext()
        val mallList = dealItem.mallList
        val adapter: ArrayAdapter<Mall> = object : ArrayAdapter<Mall>(context, android.R.layout.simple_list_item_1, mallList) {

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val convertView1 = convertView ?: layoutInflater.inflate(R.layout.search_item_layout, parent, false)
                (convertView1 as CheckedTextView).text = getItem(position)?.name
                return convertView1
            }
        }

        brands_listview.adapter = adapter
        brands_listview.isNestedScrollingEnabled = true
    }

    override fun onResponseReceived(data: Any?) {
        // Loading ends for every result, including results that are then ignored.
        doneLoadingFragment()
        // The wishlist removal's reply (BaseFragment.RemoveFromWishlistTask) is no page load.
        if (data is HttpClientResponse) return

        // Anything other than a DealItem, such as the error message the view model publishes on
        // failure, is treated as a connectivity problem.
        if (data !is DealItem) {
            onInternetProblem()
            return
        }

        // From here on the fetched detail replaces the seed deal, so later clicks and retry use
        // it.
        dealItem = data

        // An empty image URL shows a plain grey background instead of loading an image.
        if (dealItem.imageUrl.isEmpty()) {
            deal_banner_imageview.setBackgroundColor(Color.LTGRAY)
        } else {
            deal_banner_imageview.setBackgroundColor(Color.TRANSPARENT)
            Picasso.get().load(dealItem.imageUrl)
                    .error(R.drawable.ic_error_loading)
                    .into(deal_banner_imageview)
        }

        label1.text = dealItem.headLine

        // Shows the part of startsOn before its first comma, a dash, then endsOn. If startsOn has
        // no comma the substring call throws and the label is left unchanged.
        try {
            val dateText: String = dealItem.startsOn
            val delimiterIndex = dateText.indexOf(",")
            val date: String = dateText.substring(0, delimiterIndex)
            label2.text = "$date - ${dealItem.endsOn}"
        } catch (e: Exception) {
        }

        if (dealItem.logoUrl.isEmpty()) {
            deal_item_profile_pic.setBackgroundColor(Color.LTGRAY)
        } else {
            deal_item_profile_pic.loadImageWithCircleTransform(dealItem.logoUrl)
        }

        // The three sections act as an accordion: opening one collapses the other two, and tapping
        // an open one closes it.
        how_to_avail_show?.setOnClickListener {
            dropDown(brands_listview, branches_show)
            dropDown(terms_conditions, terms_conditions_show)
            toggleVisibility(how_to_avail, how_to_avail_show)
        }

        branches_show?.setOnClickListener {
            dropDown(how_to_avail, how_to_avail_show)
            dropDown(terms_conditions, terms_conditions_show)
            toggleVisibility(brands_listview, branches_show)
        }

        terms_conditions_show?.setOnClickListener {
            dropDown(how_to_avail, how_to_avail_show)
            dropDown(brands_listview, branches_show)
            toggleVisibility(terms_conditions, terms_conditions_show)
        }

        web_desc.settings.javaScriptEnabled = true
        // Swallow move gestures so the description does not scroll on its own
        web_desc.setOnTouchListener(View.OnTouchListener { _, event ->
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return@OnTouchListener true
            }
            return@OnTouchListener false
        })
        // The description, how-to and terms are HTML supplied with the deal and rendered as UTF-8.
        web_desc.loadData(dealItem.description, "text/html; charset=UTF-8", null)

        how_to_avail.loadData(dealItem.howToAvailHtm, "text/html; charset=UTF-8", null)
        terms_conditions.loadData(dealItem.termsAndConditionsHtm, "text/html; charset=UTF-8", null)
        dti_permit?.text = dealItem.dti

        // The checks run in order. Calendar-type deals need neither connectivity nor login; other
        // deals need a connection, then a stored login, and guests get the guest dialog instead.
        btn_redeem_deal?.setOnClickListener({
            DigitalAnalytics.fireElement("DealInfo - Redeem Button onClick", dealItem.brandName, null)

            if ("default".equals(dealItem.redeemType, true)) {
                addToCalendar(dealItem, requireContext())
                return@setOnClickListener
            }

            if (!hasInternetConnectivity()) {
                onInternetProblem()
                return@setOnClickListener
            }

            val prefs = Prefs.prefs

            if (prefs.contains("users_logged_in")) {
                // The deal is handed over both through GlobalData and as an intent extra, and a
                // RESULT_OK return reloads this page through onActivityResult.
                GlobalData.addData("smac.extra.DealItem", dealItem)
                val intent = Intent(requireContext(), RedeemDealActivity::class.java)
                intent.putExtra("smac.extra.DealItem", dealItem)

                val ab = UiUtils.makeScaleUpAnimation(btn_redeem_deal)
                startActivityForResult(intent, REQ_REDEEM, ab)
            } else {
                GuestModeDialog.newInstance().show(childFragmentManager, null)
            }
        })

        setupRedemptionViews(dealItem)

        // Checks connectivity and a stored login first. The flag and the button flip as soon as
        // the save or remove task starts, without waiting for its reply.
        save_to_wishlist_button?.setOnClickListener({

            if (hasInternetConnectivity()) {
                val prefs = Prefs.prefs
                if (prefs.contains("users_logged_in")) {
                    val userEmail = GlobalData.getData("users_logged_in") as String
                    val dealId = dealItem.id

                    if (dealItem.isWishlisted == 0) {
                        SaveToWishlistTask().execute(userEmail, dealId)
                        dealItem.isWishlisted = 1
                    } else {
                        RemoveFromWishlistTask().execute(userEmail, dealId)
                        dealItem.isWishlisted = 0
                    }

                    when (dealItem.isWishlisted) {
                        0 -> {
                            save_to_wishlist_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_inactive, 0, 0, 0)
                            save_to_wishlist_button.setText("Save to Wishlist")
                        }
                        1 -> {
                            save_to_wishlist_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_active, 0, 0, 0)
                            save_to_wishlist_button.setText("Remove from Wishlist")
                        }
                    }
                } else {
                    GuestModeDialog.newInstance().show(childFragmentManager, null)
                }
            } else {
                onInternetProblem()
            }
        })

        // Sets the starting wishlist label from the fetched state; flags other than 0 and 1 leave
        // the button as inflated.
        when (dealItem.isWishlisted) {
            0 -> {
                save_to_wishlist_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_inactive, 0, 0, 0)
                save_to_wishlist_button.setText("Save to Wishlist")
            }
            1 -> {
                save_to_wishlist_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.heart_active, 0, 0, 0)
                save_to_wishlist_button.setText("Remove from Wishlist")
            }
        }

        // Shares the brand name and share link as plain text, and only when a connection is
        // available.
        invite_friend_button?.setOnClickListener(View.OnClickListener {
            if (hasInternetConnectivity()) {
                val imgUri = Uri.parse(dealItem.imageUrl)
                share(imgUri, dealItem.brandName, dealItem.shareThisLink)
            } else {
                onInternetProblem()
            }
        })

        setupBrandList()
    }

    /**
     * Runs its checks in order and the first match wins: calendar deals, then deals not yet
     * started (disabled, showing their date range), then guests (plain Redeem), then redeemed
     * deals, limited-stock deals and deals whose cappingType contains "per-member" in any letter
     * case.
     */
    private fun setupRedemptionViews(dealItem: DealItem) {
        if ("default".equals(dealItem.redeemType, true)) {
            btn_redeem_deal.setText(R.string.btn_perk_calendar)
            return
        }

        if (dealItem.startsOnDate != null && dealItem.startsOnDate!!.after(Date())) {
            btn_redeem_deal.isEnabled = false

            // endsOnDate must be non-null whenever the start date lies in the future, or this
            // throws.
            val formatted = DateUtils.formatDateRange(requireContext(), dealItem.startsOnDate!!.time, dealItem.endsOnDate!!.time, 0)
            btn_redeem_deal.text = getString(R.string.btn_perk_future, formatted)
            return
        }

        if (!GlobalData.hasData("users_logged_in")) {
            btn_redeem_deal?.text = "Redeem"
            return;
        }

        if (dealItem.redeemStatus != 0) {
            setRedeemedState()
        } else if (dealItem.limited) {
            // setup limited redemption views
            setLimitedRedemptionState(dealItem)
        } else if (dealItem.cappingType.contains("per-member", true)) {
            // setup repeat views
            setRepeatRedemptionState(dealItem)
        } else if (dealItem.redeemStatus == 0) {
            btn_redeem_deal?.text = "Redeem"
        }
    }

    /**
     * Sets the final redeemed state: the button is disabled with the redeemed label, and the check
     * overlay is visible.
     */
    private fun setRedeemedState() {
        btn_redeem_deal.setText(R.string.btn_perk_redeemed)
        btn_redeem_deal.isEnabled = false
        redeemed_layout?.visibility = View.VISIBLE
        redeem_check?.visibility = View.VISIBLE
        redeem_state_label?.text = "Redeemed"
    }

    /**
     * Per-member deals: a positive timeForActivation starts a wait countdown with the button
     * disabled. No redemptions left, no limited stock or an already redeemed deal disables the
     * button; otherwise the button offers redemption. label_left then shows how many redemptions
     * the member has left.
     */
    private fun setRepeatRedemptionState(dealItem: DealItem) {
        if (dealItem.timeForActivation > 0) {
            // Removes any countdown already posted, so a reload does not run two countdowns that
            // both decrement seconds.
            btn_redeem_deal.removeCallbacks(countDown)
            seconds = dealItem.timeForActivation.toLong()
            countDown.run()

            btn_redeem_deal.isEnabled = false
            label_type_text.visibility = View.VISIBLE
        } else if (dealItem.redemptionsLeft == 0 ||
                (dealItem.limited && dealItem.remaining == 0) ||
                dealItem.redeemStatus != 0) {
            // The redeemed label is set only when the member's redemptions are used up or the deal
            // is redeemed; a deal disabled only for lack of stock keeps its label.
            btn_redeem_deal.isEnabled = false
            if (dealItem.redemptionsLeft == 0 || dealItem.redeemStatus != 0) {
                btn_redeem_deal.setText(R.string.btn_perk_redeemed)
            }
            label_type_text.setText(R.string.msg_perk_unavailable)
            label_type_text.visibility = View.VISIBLE

            redeemed_layout?.visibility = View.VISIBLE
            redeem_check?.visibility = View.VISIBLE
            redeem_state_label?.text = "Redeemed"
        } else {
            btn_redeem_deal.setText(R.string.btn_perk_redeem)
        }

        label_left.visibility = View.VISIBLE
        // For example, redemptionsLeft 2 on an unredeemed deal picks the plural string for 2,
        // while zero, or a redeemed deal, picks the zero string.
        label_left.text = when {
            dealItem.redemptionsLeft == 0 -> resources.getString(R.string.redemptions_left_zero)
            dealItem.redeemStatus == 0 -> resources.getQuantityString(R.plurals.redemptions_left, dealItem.redemptionsLeft, dealItem.redemptionsLeft)
            else -> resources.getString(R.string.redemptions_left_zero)
        }
    }

    /**
     * Limited-stock deals: no stock or a redeemed deal shows a None Available overlay and disables
     * the button; otherwise the button offers redemption. label_left shows the remaining stock.
     */
    private fun setLimitedRedemptionState(dealItem: DealItem) {
        if (dealItem.remaining == 0 || dealItem.redeemStatus != 0) {
            redeemed_layout?.visibility = View.VISIBLE
            // INVISIBLE rather than GONE hides the check mark while keeping its space in the
            // overlay.
            redeem_check?.visibility = View.INVISIBLE
            redeem_state_label?.text = "None Available"
            btn_redeem_deal.setText(R.string.btn_perk_unavailable)
            btn_redeem_deal.isEnabled = false
        } else {
            btn_redeem_deal.setText(R.string.btn_perk_redeem)
        }

        label_left.visibility = View.VISIBLE
        label_left.text = when {
            dealItem.remaining == 0 -> resources.getString(R.string.perks_left_zero)
            dealItem.redeemStatus == 0 -> resources.getQuantityString(R.plurals.perks_left, dealItem.remaining, dealItem.remaining)
            else -> resources.getString(R.string.perks_left_zero)
        }

        label_type_text.visibility = View.VISIBLE
        label_type_text.setText(R.string.msg_perk_limited)
    }

    /**
     * Seconds left in the redemption wait, set before countDown first runs.
     */
    private var seconds: Long = 0
    /**
     * Buffer reused for the formatted time on each tick.
     */
    private val recycle = StringBuilder(7)

    /**
     * Decrements before testing. Starting from timeForActivation 3, the button shows 2 and then 1,
     * a second apart, and about two seconds after the start it is re-enabled and the wait message
     * is hidden. Each tick schedules the next one on the button.
     */
    private val countDown = object : Runnable {
        override fun run() {
            if (--seconds > 0) {
                recycle.setLength(0)
                DateUtils.formatElapsedTime(recycle, seconds)
                btn_redeem_deal?.setText(recycle)
                label_type_text?.text = getString(R.string.msg_perk_wait, recycle)
                btn_redeem_deal?.postDelayed(this, 1000)
            } else {
                btn_redeem_deal?.setText(R.string.btn_perk_redeem)
                btn_redeem_deal?.setEnabled(true)
                label_type_text?.setVisibility(View.INVISIBLE)
            }
        }
    }

    /**
     * Sends the subject and link as one plain-text message, with the link on a new line, through
     * the system chooser.
     */
    private fun share(imagePath: Uri, subject: String, link: String) {
        val share = Intent(Intent.ACTION_SEND)
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_TEXT, "$subject\n$link")
        startActivity(Intent.createChooser(share, "Share Image Using"))
    }

    /**
     * Closes a visible view and opens a gone one; an INVISIBLE view is left as it is.
     */
    private fun toggleVisibility(view: View, controller: TextView) {
        when (view.visibility) {
            View.VISIBLE -> dropDown(view, controller)
            View.GONE -> dropUp(view, controller)
        }
    }

    /**
     * Opens the section and points its header arrow up.
     */
    private fun dropUp(view: View, controller: TextView) {
        view.visibility = View.VISIBLE
        controller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropup_dark, 0)
    }

    /**
     * Collapses the section and points its header arrow down.
     */
    private fun dropDown(view: View, controller: TextView) {
        view.visibility = View.GONE
        controller.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown_dark, 0)
    }

    /**
     * A successful redemption reloads the detail so the button shows the new state. Other results
     * for that request code are ignored, and unknown request codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQ_REDEEM -> if (resultCode == Activity.RESULT_OK) retry()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        /**
         * Stores the deal as a Parcelable argument, which onCreateView reads back under
         * ARG_DEAL_ITEM.
         */
        @JvmStatic
        fun newInstance(dealItem: DealItem) =
                DealPageInfoFragment().apply {
                    arguments = Bundle(1).apply {
                        putParcelable(ARG_DEAL_ITEM, dealItem)
                    }
                }
    }
}
