/*
 * Shows deals in one of three modes: a category picker, a paged grid for a single perks group, or
 * stacked sections for several groups. Setup reads the arguments built by newInstance, wires the
 * listeners and asks AllDealsViewModel for data, either at once or after a category is picked.
 * Each response arrives in onResponseReceived. One group is appended to mutablePerkList, which
 * DealAdapter shows by reference. Several groups are drawn by displaySections. The page counter
 * and the nullness of sections decide whether scrolling to the end of the grid asks for the next
 * page, which comes back through the same response path.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.squareup.picasso.Picasso

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem

private const val TAG = "AllDealsFragment"

/**
 * Shared by DealAdapter to print a deal's end date as abbreviated month plus two-digit day in US
 * form, so a date of March 5 becomes "Mar 05".
 */
private val END_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)

class AllDealsFragment : BaseFragment() {

    private var rootView: View? = null
    private lateinit var viewModel: AllDealsViewModel
    // Empty together with postBody selects category picker mode in setupContent; otherwise it is
    // passed to every view model request.
    private var code: String = ""
    // Base query string; paging appends "&page=N" and search appends "&search=...", so it is sent
    // without a leading separator.
    private var postBody: String = ""
    // Set only when a category is picked; when non-empty it replaces the group name as the header
    // of a single-group result.
    private var sectionName: String = ""
    // Non-null only after the last list response was drawn as sections; scroll paging runs only
    // while this is null.
    private var sections: ArrayList<PerksItem>? = null
    // Built once around mutablePerkList itself, so any change to that list must be followed by
    // notifyDataSetChanged to show up in the grid.
    private var dealAdapter: DealAdapter? = null
    // Collects deals across pages; it is cleared only by search and by an empty first-page
    // response.
    private var mutablePerkList = ArrayList<DealItem>()
    // One-based page of the current query; reset to 1 on category pick and search, and raised
    // before each next-page request.
    private var page = 1
    // Holds "category=<id>" after a pick so that later pages stay in the same category; empty
    // otherwise.
    private var categoryParam: String = ""
    private var searchTask: AsyncTask<*,*,*>? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.all_deals_fragment, container, false)
        return rootView
    }

    private fun showLoading() {
        requireView().findViewById<RelativeLayout>(R.id.loading_gif)?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        requireView().findViewById<RelativeLayout>(R.id.loading_gif)?.visibility = View.GONE
    }

    // Pages only when the grid comes to rest with its last item visible. With 20 items gridSize is
    // 19, so a lastVisiblePosition of 19 triggers loadNextItems and 18 does not.
    private fun onScrollListener(): AbsListView.OnScrollListener {
        return object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                if(sections == null) {
                    var gridSize = requireView().findViewById<GridView>(R.id.deal_grid_view).count - 1
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && requireView().findViewById<GridView>(R.id.deal_grid_view).lastVisiblePosition >= gridSize) {
                        loadNextItems()
                    }
                }
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        }
    }

    // The response observer is registered before setupContent issues the first request, so that
    // request's result is handled by onResponseReceived while the view lifecycle is active.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle("")

        viewModel = ViewModelProviders.of(this).get(AllDealsViewModel::class.java)
        viewModel.context = activity
        viewModel.response.observe(viewLifecycleOwner, Observer { o -> onResponseReceived(o) })


        // Requires arguments as newInstance sets them; either key missing falls back to an empty
        // string.
        val arguments = arguments!!
        code = arguments.getString("code", "")
        postBody = arguments.getString("postBody", "")

        requireView().findViewById<TextView>(R.id.next_button)?.let {
            it.setOnClickListener {
                loadNextItems()
            }
        }

        requireView().findViewById<GridView>(R.id.deal_grid_view)?.let {
            it.setOnScrollListener(onScrollListener())
        }

        requireView().findViewById<GridView>(R.id.deal_grid_view)?.let {
            // Clicks are ignored while the list is empty; otherwise the tapped DealItem is handed
            // to the host as a "view_details" event.
            it.setOnItemClickListener { adapterView, _, index, _ ->

                if (mutablePerkList.isEmpty()) {
                    return@setOnItemClickListener
                }

                this.onFragmentInteractionListener?.onFragmentInteraction(this, FragmentInteractionEvent().apply {
                    command = "view_details"
                    data = adapterView.adapter.getItem(index) as DealItem
                })
            }
        }

        setupContent()

        // The listener returns true for every editor action, so non-search actions are also
        // consumed, but only the search action runs search().
        requireView().findViewById<EditText>(R.id.search_edittext)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // The search action was pressed
                search()
                }
                // Return true to indicate that the action was handled
                true
            }

        requireView().findViewById<TextView>(R.id.cancel_search_button)?.let {
            it.setOnClickListener {
                activity?.onBackPressed()
            }
        }

        // Sorting and filtering are left to the host: these buttons only send a command event
        // through the interaction listener.
        requireView().findViewById<Button>(R.id.sort_by_button).let {
            it.setOnClickListener {
                this.onFragmentInteractionListener?.onFragmentInteraction(this, FragmentInteractionEvent().apply {
                    command = "show_sort_menu"
                })
            }
        }

        requireView().findViewById<Button>(R.id.filter_by_button).let {
            it.setOnClickListener {
                this.onFragmentInteractionListener?.onFragmentInteraction(this, FragmentInteractionEvent().apply {
                    command = "show_filter_perks_menu"
                })
            }
        }

        // The adapter survives view recreation because it is kept in a fragment field, but it must
        // be attached again to each new grid.
        if (dealAdapter == null) {
            dealAdapter = DealAdapter(activity!!,mutablePerkList)
        }
        requireView().findViewById<GridView>(R.id.deal_grid_view).adapter = dealAdapter

    }

    // Chooses the mode. With no code and no postBody, it shows categories stored in GlobalData
    // under "categoryListKey", or an empty list if that entry is missing or of another type.
    // Otherwise it requests data straight away with the arguments.
    private fun setupContent() {
        if (code.isEmpty() && postBody.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.presearchlist_layout).visibility = View.VISIBLE

            var categoryList = GlobalData.getData("categoryListKey") as? ArrayList<Category>
            if (categoryList == null) {
                categoryList = ArrayList()
            }
            // Rows are inflated from search_item_layout, which must have a CheckedTextView as its
            // root. Recycled rows are reused and only their text is reset.
            val searchListAdapter = object: ArrayAdapter<Category>(activity, android.R.layout.simple_list_item_1, categoryList) {
                override fun getView(position: Int, row: View?, parent: ViewGroup): View {
                    var view = row
                    if (view == null) {
                        view = layoutInflater.inflate(R.layout.search_item_layout, parent, false)
                    }
                    return (view as CheckedTextView).apply {
                        text = getItem(position)!!.name
                    }
                }
            }

            val listView = requireView().findViewById<ListView>(R.id.category_listview)
            listView.adapter = searchListAdapter

            requireView().findViewById<ListView>(R.id.category_listview)
                .setOnItemClickListener { adapter, _, position, _ ->
                    page = 1
                    val category = adapter.adapter.getItem(position) as Category
                    sectionName = category.name
                    categoryParam = "category=${category.id}"
                    viewModel.fromSections = true
                    viewModel.execute<Any>("", categoryParam)

                    requireView().findViewById<LinearLayout>(R.id.presearchlist_layout).visibility = View.GONE
                }

        } else {
            showLoading()
            viewModel.execute<Any>(code, postBody)
        }
    }

    // Resets paging and empties the list before the request. The grid is refreshed only when the
    // response arrives and calls notifyDataSetChanged.
    private fun search() {
        viewModel.fromSections = false
        page = 1
        mutablePerkList.clear()
        val searchString = requireView().findViewById<EditText>(R.id.search_edittext).text.toString()

        // With no postBody the view model's category search is used. Otherwise the text is
        // URL-encoded into the query, so "shoe sale" becomes "search=shoe+sale" after the existing
        // postBody.
        searchTask = if (postBody.isEmpty()) {
            viewModel.searchPerkByCategory(searchString)
        } else {
            viewModel.searchPerk(code, "$postBody&search=${URLEncoder.encode(searchString, "UTF-8")}")
        }

    }

    // The page is raised before the request, so the first call after a fresh query asks for page
    // 2. The query is "page=2" when there is no category and no postBody, "category=7&page=2" with
    // a category, or "<postBody>&page=2".
    private fun loadNextItems() {
        showLoading()
        page += 1
        if (postBody.isEmpty()) {
            viewModel.execute<Any>(code, if (categoryParam.isEmpty()) "page=$page" else "$categoryParam&page=$page")
        } else {
            viewModel.execute<Any>(code, "$postBody&page=$page")
        }
    }

    // Any non-list result just hides the loader. Every return path below also hides it, so the
    // loader never stays up after a response.
    override fun onResponseReceived(data: Any?) {

        requireView().findViewById<LinearLayout>(R.id.presearchlist_layout).visibility = View.GONE

        if (data !is ArrayList<*>) {
            hideLoading()
            return
        }


        // Cleared before branching so that a single-group result turns scroll paging back on; the
        // multi-group branch sets it again in displaySections.
        sections = null

        if (data.isEmpty()) {

            // An empty later page means the end of the data, so the deals already shown are kept.
            if (page > 1) {
                hideLoading()
                return
            }

            // An empty first page clears the grid, shows a count of 0 and shows the no-results
            // panel quoting the trimmed search text.
            mutablePerkList.clear()
            requireView().findViewById<TextView>(R.id.display_count).text = "Showing ${mutablePerkList.size} Perks"

            dealAdapter!!.notifyDataSetChanged()

            val noResultsFound = requireView().findViewById<LinearLayout>(R.id.no_results_found)
            val noResultsFoundLabel = noResultsFound?.findViewById<TextView>(R.id.no_results_found_label)
            noResultsFound.isClickable = true

            noResultsFound?.visibility = View.VISIBLE

            if (noResultsFoundLabel != null) {
                noResultsFoundLabel.text = "Sorry no results found for\n\u201c${requireView().findViewById<EditText>(R.id.search_edittext).text.trim()}\u201d"
            }

            hideLoading()
            return
        }

        requireView().findViewById<LinearLayout>(R.id.no_results_found).visibility = View.GONE
        // A single group is shown in the grid. Its deals are appended, not replaced, so successive
        // pages accumulate in one list.
        if (data.size == 1) {
            requireView().findViewById<LinearLayout>(R.id.perks_result).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.perk_by_category_result)?.visibility = View.INVISIBLE
            val perksItem = data[0] as PerksItem

            if (sectionName.isEmpty()) {
               requireView().findViewById<TextView>(R.id.section_name).text = perksItem.perksItemName
            } else {
                requireView().findViewById<TextView>(R.id.section_name).text = sectionName
            }

            mutablePerkList.addAll(perksItem.dealContent!!)

            if (dealAdapter == null) {
                dealAdapter = DealAdapter(activity!!, mutablePerkList)
                requireView().findViewById<GridView>(R.id.deal_grid_view).adapter = dealAdapter
            } else {
                dealAdapter?.notifyDataSetChanged()
            }

            requireView().findViewById<TextView>(R.id.display_count).text = "Showing ${mutablePerkList.size} Perks"

        } else {

            // Several groups replace the grid with sections. Every element must be a PerksItem or
            // the cast throws.
            requireView().findViewById<LinearLayout>(R.id.perks_result).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.perk_by_category_result)?.visibility = View.VISIBLE
            val sections = ArrayList<PerksItem>()
            for (c in data) {
                sections.add(c as PerksItem)
            }

            displaySections(sections)
        }

        requireView().findViewById<LinearLayout>(R.id.presearchlist_layout).visibility = View.GONE

        hideLoading()
    }

    /**
     * Section views are added to perk_by_category_result, replacing its existing children.
     */
    private fun displaySections(sections: ArrayList<PerksItem>) {
        // Storing the sections turns off scroll paging until a later list response clears them.
        this.sections = sections
        // Removing the old children first keeps repeated responses from stacking duplicate
        // sections.
        requireView().findViewById<LinearLayout>(R.id.perk_by_category_result).removeAllViews()

        val layoutInflater = LayoutInflater.from(activity)

        sections.forEach {

            val wrapper = layoutInflater.inflate(R.layout.fragment_perk_list,
                requireView().findViewById<LinearLayout>(R.id.perk_by_category_result),
                false)

            val content = wrapper.findViewById<LinearLayout>(R.id.all_deals_container)
            val section = wrapper.findViewById<TextView>(com.mci.mysmac.sm.R.id.section_name)
            section.text = it.perksItemName

            val showAllButton = wrapper.findViewById<TextView>(R.id.show_all_deals_button)

            // A case-insensitive "prestige" match in the group name gives the section its own
            // background and white text, and renames its header to "Prestige Exclusives".
            var isPrestige = it.perksItemName!!.contains("prestige", true)
            if (isPrestige) {
                wrapper.setBackgroundColor(Color.parseColor("#909BA2"))
                section.setTextColor(Color.WHITE)
                section.text = "Prestige Exclusives"
                showAllButton.setTextColor(Color.WHITE)
            } else {
                showAllButton.setTextColor(Color.parseColor("#0EB7E1"))
            }

            // Opens the full list for this group by pushing ShowAllDealsFragment, so the activity
            // must implement TransactionalFragment or the cast throws.
            showAllButton.setOnClickListener { _ ->
                val newFragment = ShowAllDealsFragment.newInstance(it.perksItemName!!, categoryId = it.id)

                (activity as TransactionalFragment).addToBackStack(newFragment)
            }

           // Each deal becomes one card in the section's row; dealContent must be non-null for
           // every group.
           it.dealContent!!.forEach { deal ->
               val dealView = layoutInflater.inflate(
                   R.layout.fragment_deal_item_vertical_layout,
                    content,
                   false
               )

               val dealThumbnail = dealView.findViewById<ImageView>(R.id.deal_thumbnail)
               val dealTitle = dealView.findViewById<TextView>(com.mci.mysmac.sm.R.id.deals_name)
               val dealStore = dealView.findViewById<TextView>(com.mci.mysmac.sm.R.id.deals_description)
               val dealValidUntil = dealView.findViewById<TextView>(com.mci.mysmac.sm.R.id.deals_valid_until)
               val favButton = dealView.findViewById<ImageView>(R.id.button_favorite)

               val leftLabel = dealView.findViewById<TextView>(R.id.perks_left)
               DealViewUtils.setLeftLabelText(leftLabel, deal)

               // Only the values 0 and 1 pick a heart icon; any other value keeps the layout's
               // default image.
               when (deal.isWishlisted) {
                   0 -> { favButton.setImageResource(R.drawable.heart_outline) }
                   1 -> { favButton.setImageResource(R.drawable.heart_solid) }
               }

               if (deal.imageUrl.isNotBlank()) {
                   Picasso.get()
                       .load(deal.imageUrl)
                       .into(dealThumbnail)
               }

                dealTitle.text = deal.headLine
                dealStore.text = deal.category?.name
                // Sections show endsOn exactly as received, while the grid formats endsOnDate
                // through END_DATE_FORMATTER.
                dealValidUntil.text = deal.endsOn

               // Prestige cards show only the title and thumbnail, hiding store and validity.
               if (isPrestige) {
                   dealTitle.setTextColor(Color.WHITE)
                   dealStore.visibility = View.GONE
                   dealValidUntil.visibility = View.GONE
               }

               dealView.setOnClickListener {
                   this.onFragmentInteractionListener?.onFragmentInteraction(this, FragmentInteractionEvent().apply {
                       command = "view_details"
                       data = deal
                   })
               }

               content.addView(dealView)
           }

            requireView().findViewById<LinearLayout>(R.id.perk_by_category_result).addView(wrapper)
        }
    }


    // Reads the live list passed in, with position used as the item id, so items stay valid only
    // while that list is unchanged between notifications.
    private inner class DealAdapter(private val context: Context, private val dealList: List<DealItem>) : BaseAdapter() {
        override fun getCount(): Int {
            return dealList.size
        }

        override fun getItem(position: Int): Any? {
            return dealList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled. Every bind therefore resets the icon, text, image and a fresh
         * favorite listener tied to the current deal.
         */
        override fun getView(position: Int, row: View?, parent: ViewGroup?): View {

            val deal = getItem(position) as DealItem

            var view = row
            view = if (view == null) layoutInflater.inflate(R.layout.grid_deal_item_layout, parent, false) else row
            val dealThumbnail = view!!.findViewById<ImageView>(R.id.deal_thumbnail)
            val dealTitle = view.findViewById<TextView>(com.mci.mysmac.sm.R.id.deals_name)
            val dealStore = view.findViewById<TextView>(com.mci.mysmac.sm.R.id.deals_description)
            val favButton = view.findViewById<ImageView>(R.id.button_favorite)

            // Toggling does nothing unless GlobalData holds "users_logged_in", whose value is sent
            // as the user id. The flag and icon flip at once, without waiting for the save or
            // remove task to finish.
            favButton.setOnClickListener {
                if (GlobalData.hasData("users_logged_in")) {
                    val userId = GlobalData.getData("users_logged_in") as String
                    val dealID = deal.id
                    if (deal.isWishlisted == 0) {
                        SaveToWishlistTask().execute(userId,dealID)
                        deal.isWishlisted = 1
                    } else {
                        RemoveFromWishlistTask().execute(userId,dealID)
                        deal.isWishlisted = 0
                    }
                    when (deal.isWishlisted) {
                        0 -> { favButton.setImageResource(R.drawable.heart_outline) }
                        1 -> { favButton.setImageResource(R.drawable.heart_solid) }
                    }
                }
            }

            // Set on each bind so that a recycled row does not keep the heart of the deal it
            // showed before.
            when (deal.isWishlisted) {
                0 -> { favButton.setImageResource(R.drawable.heart_outline) }
                1 -> { favButton.setImageResource(R.drawable.heart_solid) }
            }

            if (deal.imageUrl.isNotBlank()) {
                Picasso.get()
                    .load(deal.imageUrl)
                    .error(R.drawable.ic_error_loading)
                    .into(dealThumbnail)
            }

            dealTitle.text = deal.headLine

            // The store field is reused for the end date, for example "Until Mar 05".
            dealStore.text = "Until ${END_DATE_FORMATTER.format(deal.endsOnDate)}"

            DealViewUtils.setLeftLabelText(view.findViewById(R.id.left), deal)

            return view
        }

    }

    companion object {
        /**
         * Adds prestige=1 only when a loaded card is prestige and a code is given. For example,
         * code "x" with param "a=1" gives "a=1&prestige=1", and with an empty param gives
         * "prestige=1". An empty code leaves param unchanged, so picker mode is kept.
         */
        fun newInstance(code: String = "", param: String = ""): AllDealsFragment {
            var postBody = param
            if (GlobalData.hasData("loaded_card_key")) {
                val card = GlobalData.getData("loaded_card_key") as Card
                if (card.isPrestige) {
                    if (code.isNotEmpty()) {
                        postBody = if (param.isNotEmpty()) {
                            "$param&prestige=1"
                        } else {
                            "prestige=1"
                        }
                    }
                }
            }
            val bundle = Bundle()
            bundle.putString("code", code)
            bundle.putString("postBody", postBody)

            val mFragment = AllDealsFragment()
            mFragment.arguments = bundle

            return mFragment
        }
    }
}
