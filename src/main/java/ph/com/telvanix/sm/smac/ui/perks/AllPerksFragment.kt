/*
 * Shows perks in one of two ways: one block per section, each with its deal cards, or, when a
 * response holds a single PerksItem, a grid with a header and a count. onActivityCreated
 * subscribes to PerkViewModel's response and then calls retry. Every result, whether from the
 * initial load, filter or showSection, arrives in onResponseReceived, which picks the layout by
 * list size. Each card built in section mode is registered in dealViewHolderMap under its deal id,
 * so a wishlist toggle on one card can update every card showing the same deal. Wishlist taps flip
 * the heart at once and start a save or remove task, and processWishlistResponse reloads the page
 * on an unsuccessful reply.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.squareup.picasso.Picasso

import org.json.JSONObject

import java.text.SimpleDateFormat
import java.util.Locale

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.activities.MainActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem
import ph.com.telvanix.sm.smac.ui.util.Logger

private const val TAG = "AllPerksFragment"

/**
 * Shared by every card to render end dates as abbreviated month and day in US English; it is only
 * used from view-binding code on the main thread.
 */
private val END_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)

class AllPerksFragment : BaseFragment() {
    // Kept for the delayed scroll to the top in setupFilterResult, which casts it to ScrollView,
    // so the layout's root must be one.
    private var rootView: View? = null
    private var selectedFavoriteButton: ImageView? = null
    private lateinit var viewModel: PerkViewModel

    // Non-empty only after showSection. It makes the grid header show this section name instead of
    // the first deal's category, and retry resets it.
    private var showAllName: String = ""

    // Pairs a card's view with the DealItem it was built from, so the item's wishlist flag can be
    // updated together with its heart.
    private data class DealViewHolder(val dealItem: DealItem, val parentView: View)

    private class DealViewHolderList {
        val list: ArrayList<DealViewHolder> = ArrayList()
    }

    // Maps each deal id to every card built for that deal in section mode. retry clears it because
    // the section views are rebuilt on reload.
    private val dealViewHolderMap = HashMap<String, DealViewHolderList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_perks, container, false)
        rootView = view
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = ViewModelProviders.of(this).get(PerkViewModel::class.java)

        // Every result from PerkViewModel, whichever call started it, is routed through
        // onResponseReceived for as long as the view exists.
        viewModel.response.observe(viewLifecycleOwner, Observer<Any> {
            onResponseReceived(it)
        })

        retry()
    }

    // Shows the loading state, then asks the view model for sections filtered by query, a
    // url-encoded form fragment that is appended to the request body.
    fun filter(query: String) {
        loadingFragment()

        viewModel.filter(query)
    }

    // Builds the filter body from categoryId and the card's prestige flag. For example, categoryId
    // "12" with a prestige card gives category=12&prestige=1, while an empty categoryId without a
    // prestige card gives an empty query.
    fun showSection(code: String = "", name: String = "", categoryId: String = "") {

        var query = if (categoryId.isEmpty()) "" else "category=${categoryId}"

        if (GlobalData.hasData("loaded_card_key")) {
            val card = GlobalData.getData("loaded_card_key") as Card
            if (card.isPrestige) {
                if (query.isNotEmpty()) query += "&"
                query += "prestige=1"
            }
        }

        showAllName = name
        filter(query)
    }

    // Copies the new wishlist flag from deal to every registered card with the same id, updating
    // both the heart image and that card's DealItem. Ids that were never registered, such as grid
    // cells, are skipped, and flags other than 0 and 1 leave the cards unchanged.
    private fun toggleWishlistButtonState(deal: DealItem) {
        val viewList = dealViewHolderMap[deal.id] ?: return
        for (dealViewHolder in viewList.list) {
            val dealView = dealViewHolder.parentView
            val favoriteToggleButton = dealView.findViewById<ImageView>(R.id.button_favorite)

            when (deal.isWishlisted) {
                0 -> {
                    favoriteToggleButton.setImageResource(R.drawable.heart_outline)
                    dealViewHolder.dealItem.isWishlisted = 0
                }
                1 -> {
                    favoriteToggleButton.setImageResource(R.drawable.heart_solid)
                    dealViewHolder.dealItem.isWishlisted = 1
                }
            }
        }
    }

    // Appends rather than replaces, so a deal listed in several sections keeps one entry per card.
    private fun addToDealViewHolderMap(deal: DealItem, dealView: View) {
        val dealViewHolder = DealViewHolder(deal, dealView)

        val viewList = dealViewHolderMap[deal.id] ?: DealViewHolderList()
        viewList.list.add(dealViewHolder)
        dealViewHolderMap[deal.id] = viewList
    }

    // Does a full reload: clears the section-name header mode and the card registry, then requests
    // all sections with no filter.
    override fun retry() {
        showAllName = ""
        loadingFragment()
        dealViewHolderMap.clear()
        viewModel.execute<Any>()
    }

    // Returns true only when the reply parses as JSON with success true. A false success reloads
    // the whole page through retry so the hearts match the server. A null result, non-string data
    // or malformed JSON returns false without reloading.
    override fun processWishlistResponse(result: HttpClientResponse?): Boolean {
        try {
            val responseString : String = result!!.responseData as String
            val relJsonObject : JSONObject = JSONObject(responseString)
            val success = relJsonObject.getBoolean("success")
            if (success) {
                return true
            } else {
                retry()
            }
        } catch (e: Exception) {
        }
        return false
    }

    // Requires a non-empty data whose first item has non-null dealContent. Only that first item is
    // shown, in the grid, replacing the section view.
    private fun setupFilterResult(data: ArrayList<PerksItem>) {

        val dealGridViewLayout = requireView().findViewById<RelativeLayout>(R.id.deal_grid_view_layout)
        dealGridViewLayout?.visibility = View.VISIBLE

        val dealGridView = requireView().findViewById<GridView>(R.id.deal_grid_view)
        // A tap on a grid cell sends that cell's DealItem to the listener as a view_details
        // command.
        dealGridView?.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val event = FragmentInteractionEvent()
            event.command = "view_details"
            event.data = parent.adapter.getItem(position) as DealItem
            onFragmentInteractionListener?.onFragmentInteraction(this, event)
        }

        requireView().findViewById<GridView>(R.id.deal_grid_view)?.let {
            val emptyView = requireView().findViewById<TextView>(R.id.no_results_found)
            it.emptyView = emptyView
        }

        requireView().findViewById<GridView>(R.id.deal_grid_view)?.let {
            it.isNestedScrollingEnabled = true
        }

        var title = ""

        // With a name from showSection the header shows that name; otherwise it shows the first
        // deal's category name, or nothing for an empty grid. Both headers show the deal count,
        // for example "Showing 8 Perks".
        if(showAllName.isNotEmpty()){

            requireView().findViewById<LinearLayout>(R.id.noname).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.show_all_result_head).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sectionname).text = showAllName
            requireView().findViewById<TextView>(R.id.display_count).text = "Showing ${data[0].dealContent!!.size} Perks"
        }else{

            title = data[0].dealContent?.getOrNull(0)?.category?.name ?: ""
            requireView().findViewById<TextView>(R.id.deal_section_name)?.text = ""

            requireView().findViewById<LinearLayout>(R.id.noname).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.show_all_result_head).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.sectionname).text = title
            requireView().findViewById<TextView>(R.id.display_count).text = "Showing ${data[0].dealContent!!.size} Perks"
        }



        val result = data[0].dealContent
        // Setting a new adapter replaces the previous grid content; the empty view set above
        // covers an empty deal list.
        requireView().findViewById<GridView>(R.id.deal_grid_view).adapter = DealAdapter(result!!)
        // Scroll back to the top once the grid has been laid out
        Handler().postDelayed({
            (rootView as ScrollView).scrollTo(0, 0)
        }, 300)
    }

    // An Exception from the view model ends loading and shows the connectivity problem, and a list
    // is rendered.
    override fun onResponseReceived(data: Any?) {
        if (data is HttpClientResponse) {
        } else if (data is Exception) {
            doneLoadingFragment()
            this.onInternetProblem()
        } else if (data is ArrayList<*>) {
            val itemContainer = requireView().findViewById<LinearLayout>(R.id.all_perk_container)
            // Old section views are removed first so a reload does not stack sections.
            itemContainer.removeAllViews()

            val list: ArrayList<PerksItem> = data as ArrayList<PerksItem>
            // A single-entry list takes the grid path, whether it came from a filter or from a
            // sections load that returned one section.
            if (list.size == 1) {
                doneLoadingFragment()
                setupFilterResult(list)
                return
            }
            requireView().findViewById<LinearLayout>(R.id.noname).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.deal_grid_view_layout).visibility = View.GONE

            // Pushes AllDealsFragment, created with an empty argument, onto the back stack; the
            // hosting activity must implement TransactionalFragment or the cast throws.
            requireView().findViewById<TextView>(R.id.button_search).setOnClickListener {
                (activity as TransactionalFragment).addToBackStack(AllDealsFragment.newInstance(""))
            }

            // Sort and filter only send a command; the listener decides what menu to open.
            requireView().findViewById<Button>(R.id.sort_by_button).setOnClickListener {
                val event = FragmentInteractionEvent()
                event.command = "show_sort_menu"
                onFragmentInteractionListener?.onFragmentInteraction(this, event)
            }
            requireView().findViewById<Button>(R.id.filter_by_button).setOnClickListener {
                val event = FragmentInteractionEvent()
                event.command = "show_filter_perks_menu"
                onFragmentInteractionListener?.onFragmentInteraction(this, event)
            }

            val layoutInflater: LayoutInflater = LayoutInflater.from(activity)
            requireView().findViewById<LinearLayout>(R.id.noname).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.show_all_result_head).visibility = View.GONE

            // Inflates one block per section, titled with the section's name, holding one card per
            // deal.
            for (perksItem in list) {
                var itemView: View? =  layoutInflater.inflate(R.layout.fragment_perk_list, itemContainer, false)
                val llContainer = itemView?.findViewById<LinearLayout>(R.id.all_deals_container)
                val txtSectionName = itemView?.findViewById<TextView>(R.id.section_name)
                txtSectionName?.text = perksItem.perksItemName
                val txtShowAllDeals = itemView?.findViewById<TextView>(R.id.show_all_deals_button)

                // A section whose name contains "prestige", in any letter case, gets a fixed
                // background colour, white text and the title "Prestige Exclusives"; other
                // sections only colour their show-all link.
                if (perksItem.perksItemName!!.contains("prestige", true)){
                    itemView!!.setBackgroundColor(Color.parseColor("#909BA2"))
                    txtSectionName?.setTextColor(Color.WHITE)
                    txtSectionName?.text = "Prestige Exclusives"
                    txtShowAllDeals?.setTextColor(Color.WHITE)
                }else{
                    txtShowAllDeals?.setTextColor(Color.parseColor("#0EB7E1"))
                }

                // Requires non-null dealContent for every section.
                for(itemList in perksItem.dealContent!!){
                    val item = itemList
                    val contentView = layoutInflater.inflate(R.layout.fragment_deal_item_vertical_layout, llContainer, false)
                    val thumbnailView = contentView.findViewById<ImageView>(R.id.deal_thumbnail)
                    val dealHeadlineView = contentView.findViewById<TextView>(R.id.deals_name)
                    val dealDescriptionView = contentView.findViewById<TextView>(R.id.deals_description)
                    val dealBadgeView = contentView.findViewById<TextView>(R.id.deals_valid_until)
                    val favoriteToggleButton = contentView.findViewById<ImageView>(R.id.button_favorite)
                    val dealLabelView = contentView.findViewById<TextView>(R.id.perks_left)

                    DealViewUtils.setLeftLabelText(dealLabelView, item)
                    // Taps do nothing for guests. For a logged-in user the flag is flipped as soon
                    // as the save or remove task starts, without waiting for its reply, so the
                    // heart changes at once.
                    favoriteToggleButton.setOnClickListener {
                        if(GlobalData.hasData("users_logged_in")) {
                            val userIdString = GlobalData.getData("users_logged_in") as String
                            val dealId = item.id
                            selectedFavoriteButton = favoriteToggleButton
                            if (item.isWishlisted == 0) {
                                SaveToWishlistTask().execute(userIdString, dealId)
                                // toggle button state
                                item.isWishlisted = 1
                            } else {
                                RemoveFromWishlistTask().execute(userIdString, dealId)
                                item.isWishlisted = 0
                            }

                            when (item.isWishlisted) {
                                0 -> favoriteToggleButton.setImageResource(R.drawable.heart_outline)
                                1 -> favoriteToggleButton.setImageResource(R.drawable.heart_solid)
                            }
                            // Gives every other card for the same deal, including those in other
                            // sections, the same heart.
                            toggleWishlistButtonState(item)
                        }
                    }

                    when(item.isWishlisted) {
                        0 -> favoriteToggleButton.setImageResource(R.drawable.heart_outline)
                        1 -> favoriteToggleButton.setImageResource(R.drawable.heart_solid)
                    }

                    // A blank image URL leaves the thumbnail as inflated; a failed load shows the
                    // error drawable.
                    if (!item.imageUrl.isBlank()) {
                        Picasso.get()
                                .load(item.imageUrl)
                                .error(R.drawable.ic_error_loading)
                                .into(thumbnailView)
                    }

                    dealHeadlineView.text = item.headLine

                    // Section cards hide the description, and the badge shows the formatted end
                    // date.
                    dealDescriptionView.text = ""
                    dealDescriptionView.visibility = View.GONE
                    dealBadgeView.text  = "Until ${END_DATE_FORMATTER.format(item.endsOnDate)}"

                    contentView.setOnClickListener {
                        val event = FragmentInteractionEvent()
                        event.command = "view_details"
                        event.data = item
                        onFragmentInteractionListener?.onFragmentInteraction(this, event)
                    }

                    // Any non-zero redeemStatus counts as redeemed and shows the overlay.
                    if (item.redeemStatus != 0){
                        contentView.findViewById<View>(R.id.redeemed_layout).visibility = View.VISIBLE
                    }
                    DealViewUtils.setLeftLabelText(dealLabelView, item)
                    llContainer?.addView(contentView)

                    // Registered after the view is fully bound so toggleWishlistButtonState can
                    // find it.
                    addToDealViewHolderMap(item, contentView)
                }

                txtShowAllDeals?.setOnClickListener(View.OnClickListener{

                    // Ignored while AllDealsFragment is the main activity's current fragment.
                    // Otherwise it switches this fragment to the grid for this section, using the
                    // section's name as the header and its id as the category filter.
                    if (activity is MainActivity) {
                        val mainActivity = activity as MainActivity
                        val currentFragment = mainActivity.currentFragment
                        if (currentFragment is AllDealsFragment) return@OnClickListener
                    }
                    showSection("", perksItem.perksItemName!!, perksItem.id)
                })

                itemContainer.addView(itemView)

            }

            doneLoadingFragment()

        }
    }

    companion object {
        fun newInstance() = AllPerksFragment()
    }

    // Backs the grid in single-list mode. Cells are recycled, so getView resets every property it
    // binds.
    inner class DealAdapter(deals: List<DealItem>) : BaseAdapter() {
        private var dealList: List<DealItem> = deals

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val item = getItem(position) as DealItem

            var contentView: View? = convertView
            // Inflates a new cell only when the grid offers no recycled one.
            if (contentView == null) {
                val inflater: LayoutInflater = this@AllPerksFragment.layoutInflater
                contentView = inflater.inflate(R.layout.grid_deal_item_layout, parent, false)
            }

            val thumbnailView = contentView!!.findViewById<ImageView>(R.id.deal_thumbnail)
            // Cleared first so a recycled cell does not show the previous deal's image while
            // loading, or when the new URL is blank.
            thumbnailView.setImageDrawable(null)
            val dealHeadlineView = contentView.findViewById<TextView>(R.id.deals_name)
            val dealDescriptionView = contentView.findViewById<TextView>(R.id.deals_description)
            val favoriteToggleButton = contentView.findViewById<ImageView>(R.id.button_favorite)

            // Uses the same immediate toggle as the section cards, but updates only this cell's
            // heart and does not consult the card registry.
            favoriteToggleButton.setOnClickListener {
                if(GlobalData.hasData("users_logged_in")) {
                    val userIdString = GlobalData.getData("users_logged_in") as String
                    val dealId = item.id
                    if (item.isWishlisted == 0) {
                        SaveToWishlistTask().execute(userIdString, dealId)
                        item.isWishlisted = 1
                    } else {
                        RemoveFromWishlistTask().execute(userIdString, dealId)
                        item.isWishlisted = 0
                    }
                    when(item.isWishlisted) {
                        0 -> favoriteToggleButton.setImageResource(R.drawable.heart_outline)
                        1 -> favoriteToggleButton.setImageResource(R.drawable.heart_solid)
                    }
                }
            }

            when(item.isWishlisted) {
                0 -> favoriteToggleButton.setImageResource(R.drawable.heart_outline)
                1 -> favoriteToggleButton.setImageResource(R.drawable.heart_solid)
            }

            Logger.logErrorMessage("Image is: ${item.imageUrl}")

            if (!item.imageUrl.isBlank()) {
                Picasso.get()
                        .load(item.imageUrl)
                        .error(R.drawable.ic_error_loading)
                        .into(thumbnailView)
            } else {
                // Cancels any request still aimed at this recycled view, so a late image from an
                // earlier deal cannot land in it.
                Picasso.get().cancelRequest(thumbnailView)
            }
            dealHeadlineView.text = item.headLine
            try {
                // A formatting failure, such as a null end date, is swallowed so the cell still
                // renders.
                dealDescriptionView.text  = "Until ${END_DATE_FORMATTER.format(item.endsOnDate)}"
            }catch (e: Exception){}

            DealViewUtils.setLeftLabelText(contentView.findViewById<View>(R.id.left) as TextView, item)
            return contentView
        }

        override fun getItem(position: Int): Any {
            return dealList[position]
        }

        /**
         * Positions double as ids, since the list is fixed for the adapter's lifetime.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return dealList.size
        }

    }
}
