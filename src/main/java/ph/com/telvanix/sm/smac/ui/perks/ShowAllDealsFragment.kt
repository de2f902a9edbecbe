/*
 * Shows a paged grid of deals for one section. Pages are fetched through AllDealsViewModel, and
 * each response is appended to one list that also backs the grid's adapter. onActivityCreated
 * reads the arguments built by newInstance, wires the buttons and grid listeners, resets the
 * paging state and requests the first page. After that, loadNextItems asks for further pages from
 * the next button or when scrolling stops at the last cell, until an empty response ends paging.
 * DealAdapter draws each deal and flips its wishlist flag locally while starting a save or remove
 * task.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem

private const val TAG = "ShowAllDealsFragment"
private const val ARG_NAME = "Name"
private const val ARG_PATH = "Path"
private const val ARG_BODY = "Body"
/**
 * When this flag is true, onActivityCreated hides the search/sort/filter row and the display
 * count.
 */
private const val ARG_REMOVE_SEARCH = "search_visibility"

class ShowAllDealsFragment : BaseFragment() {
    private lateinit var viewModel: AllDealsViewModel
    private lateinit var rootView: View

    /**
     * The US locale keeps month abbreviations in English whatever the device language, so an end
     * date renders like "Until Mar 05".
     */
    private val END_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)
    private var code: String = ""
    private var postBody: String = ""
    /**
     * Pages start at 1, and the first request carries no page parameter, so the first
     * loadNextItems asks for page 2.
     */
    private var page = 1
    /**
     * Cleared by the first empty response, after which loadNextItems returns at once.
     */
    private var hasMorePages = true

    /**
     * The adapter keeps this same list instance, so appending here and calling
     * notifyDataSetChanged is enough to show new rows. Replacing the list object would leave the
     * adapter showing the old one.
     */
    private val mutablePerkList: MutableList<DealItem> = ArrayList()
    /**
     * Null until a non-empty response or an empty first page arrives. It is reset in
     * onActivityCreated so that a fresh adapter is attached to the newly inflated grid.
     */
    private var dealAdapter: DealAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.show_all_deals_fragment, container, false)

        return rootView
    }

    private fun showLoading() {
        loadingFragment()
    }

    private fun hideLoading() {
        doneLoadingFragment()
    }

    // Loads the next page once the grid is scrolled to its last item
    private fun onScrollListener(): AbsListView.OnScrollListener = object : AbsListView.OnScrollListener {
        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        }

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                val dealGridView = requireView().findViewById<GridView>(R.id.deal_grid_view)
                // Nothing is checked while scrolling, only when scrolling stops. For example, with
                // 20 items the load starts once position 19 is visible.
                if (dealGridView.lastVisiblePosition >= dealGridView.count - 1) {
                    loadNextItems()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.activity?.apply {
            title = ""

        }

        // The ViewModel is scoped to this fragment, and its context is set before the first
        // execute call below.
        viewModel = ViewModelProviders.of(this).get(AllDealsViewModel::class.java)
        viewModel.context = activity

        // Bound to the view lifecycle, so the observer is removed with the view. Every result,
        // first page or later, goes through onResponseReceived.
        viewModel.response.observe(viewLifecycleOwner, Observer { onResponseReceived(it) })

        val args: Bundle = requireArguments()
        code = args.getString(ARG_PATH, "")
        postBody = args.getString(ARG_BODY, "")

        requireView().findViewById<TextView>(R.id.section_name).text = args.getString(ARG_NAME, "")
        
        requireView().findViewById<TextView>(R.id.next_button)?.apply {
            this.setOnClickListener {
                loadNextItems()

            }
        }
        requireView().findViewById<GridView>(R.id.deal_grid_view)?.setOnScrollListener(onScrollListener())

        // The tapped cell's DealItem is forwarded to the host listener as a "view_details"
        // command.
        requireView().findViewById<GridView>(R.id.deal_grid_view)?.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            val data = FragmentInteractionEvent()
            data.command = "view_details"
            data.data = adapterView.adapter.getItem(i) as DealItem
            onFragmentInteractionListener?.onFragmentInteraction(this, data)
        }
        
        // The grid shows this view whenever its adapter is empty, which covers a first page that
        // returns no deals.
        requireView().findViewById<GridView>(R.id.deal_grid_view)?.emptyView =
                rootView.findViewById<View>(com.mci.mysmac.sm.R.id.no_results_found)

        // Fields keep their values when the view is recreated with the same fragment instance, so
        // paging state and the list are reset here. Without this, reloaded items would be appended
        // after the old ones.
        showLoading()
        page = 1
        hasMorePages = true
        mutablePerkList.clear()
        dealAdapter = null
        viewModel.execute<Any>(code, postBody)

        // The host activity must implement TransactionalFragment, or this cast throws.
        requireView().findViewById<TextView>(R.id.button_search).setOnClickListener {
            (activity as TransactionalFragment).addToBackStack(AllDealsFragment.newInstance(""))
        }


        requireView().findViewById<Button>(R.id.sort_by_button).setOnClickListener {
            val data = FragmentInteractionEvent()
            data.command = "show_sort_menu"
            onFragmentInteractionListener?.onFragmentInteraction(this, data)
        }


        requireView().findViewById<Button>(R.id.filter_by_button).setOnClickListener {
            val data = FragmentInteractionEvent()
            data.command = "show_filter_perks_menu"
            onFragmentInteractionListener?.onFragmentInteraction(this, data)
        }
        noFilterSearch = args.getBoolean(ARG_REMOVE_SEARCH)
        requireView().findViewById<LinearLayout>(R.id.search_sort_filter)?.visibility =
                if (noFilterSearch) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.display_count)?.visibility =
                if (noFilterSearch) View.INVISIBLE else View.VISIBLE
    }

    /**
     * There is no page counter check beyond hasMorePages. The page is bumped before the request,
     * so a base body of "category=5&prestige=1" becomes "category=5&prestige=1&page=2", and an
     * empty body becomes "page=2".
     */
    private fun loadNextItems() {
        if (!hasMorePages) {
            return
        }
        showLoading()
        page++

        if (0 == postBody.length)
            viewModel.execute<Any>(code, "page=$page")
        else
            viewModel.execute<Any>(code, "$postBody&page=$page")
    }

    private var noFilterSearch = false

    /**
     * Only an ArrayList result is handled, and its first element must be a PerksItem. Any other
     * value just hides the loading indicator.
     */
    override fun onResponseReceived(data: Any?) {
        if (data is ArrayList<*>) {
            if (data.isNotEmpty()) {
                val perks = data[0] as PerksItem
                // The !! throws if a response's PerksItem has no deal content.
                mutablePerkList.addAll(perks.dealContent!!)
                if (dealAdapter == null) {
                    dealAdapter = DealAdapter(activity!!, mutablePerkList).also {
                        requireView().findViewById<GridView>(R.id.deal_grid_view).adapter = it
                    }
                } else {
                    dealAdapter?.notifyDataSetChanged()
                }

                val displayCount = requireView().findViewById<TextView>(R.id.display_count)
                val sectionName = requireView().findViewById<TextView>(R.id.section_name)
                // The label counts all items loaded so far, not just this page. For example, 24
                // items under "Sale Alerts" show "Showing 24 Sale Events", and under any other
                // section name "Showing 24 Perks".
                displayCount.text = "Showing ${mutablePerkList.size} "
                displayCount.text =
                        "${displayCount.text.toString()}${if (sectionName.text.toString() == "Sale Alerts") "Sale Events" else "Perks"}"
            } else {
                // On later pages an empty response keeps the rows already loaded. Only an empty
                // first page clears the list and makes sure an adapter exists so the empty view
                // appears.
                if (page <= 1) {
                    mutablePerkList.clear()
                    if (dealAdapter == null) {
                        dealAdapter = DealAdapter(activity!!, mutablePerkList).also {
                            requireView().findViewById<GridView>(R.id.deal_grid_view).adapter = it
                        }
                    } else {
                        dealAdapter?.notifyDataSetChanged()
                        (requireView().findViewById<GridView>(R.id.deal_grid_view).emptyView as TextView).text = "Sorry no results found."
                    }
                }
                // Any empty response, on any page, ends paging.
                hasMorePages = false
            }
        }
        // Runs for every response, matching the showLoading call made before each request.
        hideLoading()
    }

    companion object {
        /**
         * Builds the base query from the category and the loaded card. For example, categoryId "7"
         * with a prestige card gives "category=7&prestige=1", no category with a prestige card
         * gives "prestige=1", and no category with a regular card gives an empty body.
         */
        fun newInstance(name: String, sectionCode: String = "", categoryId: String = "", noFilterAndSearch: Boolean = false) = ShowAllDealsFragment().apply {
            val bundle = Bundle(3)
            bundle.putString(ARG_NAME, name)
            bundle.putString(ARG_PATH, sectionCode)
            var postBody = if (categoryId.isEmpty()) {
                ""
            } else {
                "category=$categoryId"
            }
            // retrieve current card
            if (GlobalData.hasData("loaded_card_key")) {
                val card = GlobalData.getData("loaded_card_key") as Card
                if (card.isPrestige) {
                    if (postBody.isNotEmpty()) {
                        postBody += "&"
                    }
                    postBody += "prestige=1"
                }
            }

            bundle.putString(ARG_BODY, postBody)
            bundle.putBoolean(ARG_REMOVE_SEARCH, noFilterAndSearch)
            arguments = bundle
        }
    }

    /**
     * An inner class, because it uses the fragment's layoutInflater and END_DATE_FORMATTER.
     */
    inner class DealAdapter(private val context: Context, private val dealList: List<DealItem>) : BaseAdapter() {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val dealItem = getItem(position) as DealItem
            // Rows are recycled, so every field below, including the heart icon, thumbnail and
            // click listener, is set again for each position.
            val view: View = convertView ?: layoutInflater.inflate(R.layout.grid_deal_item_layout, parent, false)
            val deal_thumbnail: ImageView = view.findViewById(R.id.deal_thumbnail)
            val dealName: TextView = view.findViewById(com.mci.mysmac.sm.R.id.deals_name)
            val dealValidUntil: TextView = view.findViewById(com.mci.mysmac.sm.R.id.deals_valid_until)
            val dealDescription: TextView = view.findViewById(com.mci.mysmac.sm.R.id.deals_description)

            val it_button_favorite: ImageView = view.findViewById(R.id.button_favorite)

            // The listener is replaced on each bind so it captures this row's DealItem. Nothing
            // happens unless a logged-in email is stored in GlobalData.
            it_button_favorite.setOnClickListener {
                if (GlobalData.hasData("users_logged_in")) {
                    val email: String? = GlobalData.getData("users_logged_in") as String

                    email?.run {
                        var wishId = dealItem.id

                        // The flag flips right after the task is started, without waiting for its
                        // outcome. Any value other than 0 counts as wishlisted and triggers
                        // removal.
                        if (dealItem.isWishlisted == 0) {
                            SaveToWishlistTask().execute(email, wishId)
                            dealItem.isWishlisted = 1
                        } else {
                            RemoveFromWishlistTask().execute(email, wishId)
                            dealItem.isWishlisted = 0
                        }

                        when (dealItem.isWishlisted) {
                            0 -> it_button_favorite.apply {
                                setImageResource(R.drawable.heart_outline)
                            }

                            1 -> it_button_favorite.apply {
                                setImageResource(R.drawable.heart_solid)
                            }
                            else -> {}
                        }
                    }
                }
            }
            // Only the values 0 and 1 set the icon here.
            when (dealItem.isWishlisted) {
                0 -> it_button_favorite.apply {
                    setImageResource(R.drawable.heart_outline)

                }

                1 -> it_button_favorite.apply {
                    setImageResource(R.drawable.heart_solid)

                }
            }
            if (!dealItem.imageUrl.isNullOrBlank())
                Picasso.get().load(dealItem.imageUrl).error(R.drawable.ic_error_loading).into(deal_thumbnail)
            else {
                // Cancelling clears any pending load started for this recycled ImageView, so an
                // earlier row's image cannot land in this row.
                Picasso.get().cancelRequest(deal_thumbnail)
                deal_thumbnail.setImageDrawable(null)
            }

            dealName.text = dealItem.headLine
            dealValidUntil.text = "Until ${END_DATE_FORMATTER.format(dealItem.endsOnDate)}"
            // Shows the category name, or empty text when the item has no category.
            dealDescription.text = dealItem.category?.name

            val labelLeft = view.findViewById<TextView>(R.id.left)
            DealViewUtils.setLeftLabelText(labelLeft, dealItem)

            return view
        }

        /**
         * Positions index the shared list directly, so the item ID is simply the position.
         */
        override fun getItem(position: Int): Any? = dealList[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getCount() = dealList.size
    }
}
