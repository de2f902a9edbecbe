/*
 * Builds a home screen from a JSON array delivered through DiscoverViewModel and from values held
 * in GlobalData. The screen has headlines, a banner pager, a paged grid of brand logos and a
 * section of new perks. onActivityCreated observes the view model and calls retry. retry either
 * replays the companion's memoryCache or starts a fetch. Either way the result reaches
 * onResponseReceived, which fills the sections, caches the array, wires the buttons and then calls
 * setupBrandList. The paging methods share brandList, brandPage and the two row containers, so
 * setupBrandList must run before displayNextBrand or displayPreviousBrand.
 */
package ph.com.telvanix.sm.smac.ui.discover

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.rd.PageIndicatorView
import com.squareup.picasso.Picasso

import org.jetbrains.anko.alert
import org.json.JSONArray
import org.json.JSONObject

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Brand
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.base.WebViewFragment
import ph.com.telvanix.sm.smac.ui.perks.AllDealsFragment
import ph.com.telvanix.sm.smac.ui.perks.DealViewUtils
import ph.com.telvanix.sm.smac.ui.perks.ShowAllDealsFragment
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem
import ph.com.telvanix.sm.smac.ui.widgets.RoundedImageView

/**
 * Relies on BaseFragment for the loading indicator, the internet-problem handling, retry and the
 * fragment interaction listener.
 */
class DiscoverFragment : BaseFragment() {

    /**
     * Assigned in onActivityCreated and keyed to this fragment, so later lookups return the same
     * instance while the fragment lives.
     */
    private lateinit var viewModel: DiscoverViewModel
    /**
     * Holds only the brands from the global list whose logo is non-empty. The list is created once
     * and cleared on every setupBrandList call.
     */
    var brandList: ArrayList<Brand>? = null
    /**
     * Start index of the next page of six brands. After each page is shown it sits six past that
     * page's first brand.
     */
    var brandPage: Int = 0
    /**
     * Container that gets the first three brands of a page. Set by setupBrandList; the paging
     * methods dereference it with !!.
     */
    var brandRow1: ViewGroup? = null
    /**
     * Container that gets the brands after the third on a page.
     */
    var brandRow2: ViewGroup? = null

    companion object {
        fun newInstance() = DiscoverFragment()
        // Last successful response, shared by all instances
        private var memoryCache: Any? = null
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.discover_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A ViewModel outlives configuration changes, so a rotated fragment finds its earlier
        // response still held here.
        viewModel = ViewModelProviders.of(this)
                .get(DiscoverViewModel::class.java)

        // Bound to the view lifecycle, so the observer is dropped with the old view and a new view
        // gets the current value delivered again.
        viewModel.response.observe(viewLifecycleOwner, Observer {
            val result = it

            // An Exception marks a failed fetch. Every other value, null included, goes to
            // onResponseReceived, which fills content only for a JSONArray.
            when (result) {
                is Exception -> {
                    // Hides the indicator shown by retry before the failure is reported.
                    doneLoadingFragment()
                    onInternetProblem()
                }
                else -> {
                    onResponseReceived(result)
                }
            }
        })

        // This runs each time the activity is created, so a recreated view is refilled from the
        // cache when one exists, unless the view model already holds a value that the observer
        // redelivers.
        if (viewModel.response.value == null)
            retry()
    }

    /**
     * Called at first start and from BaseFragment's retry path. A cached array skips the network
     * and the loading indicator entirely.
     */
    override fun retry() {
        if (memoryCache == null) {
            loadingFragment()
            // The answer comes back asynchronously through the observer registered in
            // onActivityCreated, not as a return value.
            viewModel.execute<Any>()
        } else {
            onResponseReceived(memoryCache)
        }
    }

    private fun setupBrandList() {
        // Expects GlobalData to hold an ArrayList<Brand> under this key. If it is missing or of
        // another type, the safe cast yields null and the !! in the loop throws.
        val data = GlobalData.getData("brandListKey")
        val masterBrandList = data as? ArrayList<Brand>
        // Clearing and resetting the page lets a second call start again from the first brand.
        if (brandList == null)
            brandList = ArrayList()
        brandList!!.clear()
        brandPage = 0

        for (i in 0 until masterBrandList!!.size) {
            val brand = masterBrandList[i]
            // Filtering here fixes the page boundaries. For example, 10 brands with 2 empty logos
            // leave 8, shown as indices 0–5 and then 6–7.
            if (brand.logo.isNotEmpty()) {
                brandList!!.add(brand)
            }
        }

        // Inflated without a parent and appended to brand_list_layout. Each call adds two more row
        // layouts there.
        val rowViewGroup = layoutInflater.inflate(R.layout.discover_brand_list_layout, null, false)
        requireView().findViewById<LinearLayout>(R.id.brand_list_layout).addView(rowViewGroup)
        // Looked up inside the row just inflated, not the whole view, so the two rows' identical
        // ids resolve to separate containers.
        brandRow1 = rowViewGroup.findViewById<LinearLayout>(R.id.all_deals_container)

        val rowViewGroup2 = layoutInflater.inflate(R.layout.discover_brand_list_layout, null, false)
        requireView().findViewById<LinearLayout>(R.id.brand_list_layout).addView(rowViewGroup2)
        brandRow2 = rowViewGroup2.findViewById<LinearLayout>(R.id.all_deals_container)

        requireView().findViewById<ImageButton>(R.id.previous_brand).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                displayPreviousBrand()
            }

        })

        requireView().findViewById<ImageButton>(R.id.next_brand).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                displayNextBrand()
            }

        })

        // Shows the first page at once: indices 0–5 are displayed and brandPage becomes 6.
        requireView().findViewById<ImageButton>(R.id.next_brand).performClick()
    }

    private fun displayNextBrand() {
        // Inside run, this is the list; a null brandList makes the whole method a no-op.
        brandList?.run {
            val displayBrandGroup = ArrayList<Brand>()
            val maxShown = 6

            // Stops at the end, so the last page stays on screen and brandPage stops growing. With
            // 8 brands the clicks give 0–5 (page 6), then 6–7 (page 12), then nothing since 12 ≥
            // 8.
            if (brandPage >= brandList!!.size) return@run
            // Takes up to six brands; indices past the end are skipped, so the last page may be
            // short.
            for (i in brandPage until brandPage + maxShown) {
                if (i < brandList!!.size) {
                    displayBrandGroup.add(brandList!![i])
                }
            }

            displayBrand(displayBrandGroup, brandRow1!!, brandRow2!!)

            // Advances by a full page even when the page was short, which is why
            // displayPreviousBrand steps back two pages from here.
            brandPage += maxShown
        }
    }

    private fun displayPreviousBrand() {
        // From the 8-brand state above (brandPage 12), a press gives 0, shows 0–5 and leaves
        // brandPage at 6.
        brandList?.run {
            val maxShown = 6
            // brandPage points past the page on screen, so stepping back 12 and clamping at 0
            // gives, from 18, a start of 6 and shows 6–11. brandPage is then advanced past it.
            brandPage -= 2 * maxShown
            // On the first page the clamp re-shows 0–5 and leaves brandPage at 6.
            if (brandPage < 0)
                brandPage = 0

            val displayBrandGroup = ArrayList<Brand>()

            for (i in brandPage until brandPage + maxShown) {
                if (i < brandList!!.size) {
                    displayBrandGroup.add(brandList!![i])
                }
            }

            displayBrand(displayBrandGroup, brandRow1!!, brandRow2!!)

            brandPage += maxShown
        }
    }

    /**
     * The brandList parameter shadows the field and holds one page of at most six brands, split
     * three and three across the rows.
     */
    private fun displayBrand(brandList: ArrayList<Brand>, row1: ViewGroup, row2: ViewGroup ) {
        // Clearing first stops the previous page's logos from piling up next to the new ones.
        row1.removeAllViews()

        for (i in 0 until 3) {
            if (i < brandList.size) {
                // The parent is given only for layout parameters; attachToRoot is false, so the
                // view is added explicitly on the next line.
                val rowInflater = layoutInflater.inflate(R.layout.brand_discoveritem_layout, row1, false) as RoundedImageView
                row1.addView(rowInflater)

                rowInflater.loadImage(brandList!![i].logo)
            }
        }

        row2.removeAllViews()

        // Everything from index 3 on goes to the second row. Callers pass at most six brands, so
        // this row holds up to three.
        for (i in 3 until brandList.size) {
            if (i < brandList.size) {
                val rowInflater = layoutInflater.inflate(R.layout.brand_discoveritem_layout, row1, false) as RoundedImageView
                row2.addView(rowInflater)

                rowInflater.loadImage(brandList!![i].logo)
            }
        }

    }

    override fun onResponseReceived(result: Any?) {
        // The wishlist removal's reply (BaseFragment.RemoveFromWishlistTask) is no Discover content.
        if (result is HttpClientResponse) return
        // The array must hold at least three objects. Index 0 carries the headline, USP and perks
        // blocks, index 1 the brand carousel, index 2 the banners. A missing index or key throws
        // JSONException.
        if (result is JSONArray) {
            loadSection0(result)
            loadSection1(result)
            loadSection2(result)
            loadSection4(result)
            loadWhatsNew()

            // Set only after all section loaders return without throwing, so an array that fails
            // to parse is never replayed from the cache.
            memoryCache = result

            // Listeners are set again on every arrival, replacing those from an earlier response
            // on the same view.
            val earnPointsButton = requireView().findViewById<LinearLayout>(R.id.layout_earn_points)
            earnPointsButton?.setOnClickListener {
                val webViewFragment = WebViewFragment.newInstance("https://stageweb.partners-portal.example/partners")
                val activity = activity
                // Opens the page only when the hosting activity implements TransactionalFragment;
                // otherwise the click does nothing.
                if (activity is TransactionalFragment) {
                    activity.addToBackStack(webViewFragment)
                }
            }

            val viewAllBrands = requireView().findViewById<TextView>(R.id.view_all_brands)
            viewAllBrands?.setOnClickListener {
                val webViewFragment = WebViewFragment.newInstance("https://stageweb.partners-portal.example/partners")
                val activity = activity
                if (activity is TransactionalFragment) {
                    activity.addToBackStack(webViewFragment)
                }
            }

            val exclusivePromoButton = requireView().findViewById<LinearLayout>(R.id.layout_exclusive_promos)
            exclusivePromoButton?.setOnClickListener {

                // Uses the promo stored in GlobalData and opens its deals by name and code.
                // Without one, an Anko alert is shown instead.
                if (GlobalData.hasData("exclusive_promo")) {
                    val perksItem = GlobalData.getData("exclusive_promo") as PerksItem
                    val showAllDealsFragment = ShowAllDealsFragment.newInstance(perksItem.perksItemName!!, perksItem.code!!)
                    val activity = activity as TransactionalFragment
                    activity.addToBackStack(showAllDealsFragment)
                } else {
                    activity?.run {
                        this.alert { message = "Oops! Sorry, no exclusive promo for this member." }.show()
                    }
                }

            }

            val redeemPerkButton = requireView().findViewById<LinearLayout>(R.id.layout_redeem_perk)
            redeemPerkButton?.setOnClickListener {
                // Sends only a command string; what it opens is up to the listener.
                onFragmentInteractionListener?.onFragmentInteraction(this, "redeem_perk")
            }

            val browseAllPerksButton = requireView().findViewById<TextView>(R.id.browse_all_perk_button)
            browseAllPerksButton.setOnClickListener {
                onFragmentInteractionListener?.onFragmentInteraction(this, "just-for-you")
            }

            // Scrolls the main scroller toward the bottom edge of the benefits section, which is
            // measured in its parent's coordinates.
            val pullDownButton = requireView().findViewById<ImageView>(R.id.pull_down)
            pullDownButton?.setOnClickListener {
                val destination = requireView().findViewById<LinearLayout>(R.id.benefits_section)
                val destinationY = destination.bottom

                // The offset subtracted from that edge is 100 below Android O and 520 from O
                // onward. For example, a bottom of 1500 scrolls to 1400 or 980.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    val scroller = requireView().findViewById<NestedScrollView>(R.id.discover_scroller)
                    scroller?.let { sv ->
                        val offset = 100
                        sv.smoothScrollTo(0, destinationY - offset)
                    }
                } else {
                    val scroller = requireView().findViewById<NestedScrollView>(R.id.discover_scroller)
                    scroller?.let { sv ->
                        val offset = 520
                        sv.smoothScrollTo(0, destinationY - offset)
                    }
                }
            }
        }

        // Runs for every result that reaches this point, including non-array values and replays of
        // the cache.
        setupBrandList()
        // Balances the loadingFragment call made in retry.
        doneLoadingFragment()
    }

    private fun loadSection0(result: JSONArray) {
        // The block's success flag gates the section. If blocks is not a JSONObject, the headlines
        // are left untouched without any error.
        val firstBlock = result.getJSONObject(0)
        if (firstBlock.getBoolean("success")) {
            val blocks = firstBlock.get("blocks")
            if (blocks is JSONObject) {
                val homepageHeadline = blocks.getJSONObject("homepage_headline")
                val headline = requireView().findViewById<TextView>(R.id.discover_homepage_headline_heading)
                headline.text = homepageHeadline.getString("heading")

                val subhead = requireView().findViewById<TextView>(R.id.discover_homepage_headline_subheading)
                subhead.text = homepageHeadline.getString("subhead")

                val homepageUSP = blocks.getJSONObject("homepage_usp")
                val uspheadline = requireView().findViewById<TextView>(R.id.discover_homepage_usp_heading)
                uspheadline.text = homepageUSP.getString("heading")
                val uspsubhead = requireView().findViewById<TextView>(R.id.discover_homepage_usp_subheading)
                uspsubhead.text = homepageUSP.getString("subhead")
            }
        }
    }

    private fun loadSection1(result: JSONArray) {
        // Same pattern as section 0 but for the second array element and its brands_carousel
        // block.
        val secondBlock = result.getJSONObject(1)
        if (secondBlock.getBoolean("success")) {
            val blocks = secondBlock.get("blocks")
            if (blocks is JSONObject) {
                val carousel = blocks.getJSONObject("brands_carousel")
                val headline = requireView().findViewById<TextView>(R.id.discover_homepage_block_heading)
                headline.text = carousel.getString("heading")

                val subhead = requireView().findViewById<TextView>(R.id.discover_homepage_block_subheading)
                subhead.text = carousel.getString("subhead")
            }
        }
    }

    private fun loadSection2(result: JSONArray) {
        // Setup viewpager
        val thirdBlock = result.getJSONObject(2)
        if (thirdBlock.getBoolean("success")) {
            // The banners field must be a JSONArray; any other type skips the pager setup.
            val banners = thirdBlock.get("banners")
            if (banners is JSONArray) {
                val imageUris = ArrayList<String>()

                for (i in 0 until banners.length()) {
                    val banner = banners.getJSONObject(i)
                    // Keeps the mobile image URL of each banner in array order, which becomes the
                    // page order.
                    imageUris.add(banner.getString("image_mobile"))
                }

                val viewPager = requireView().findViewById<ViewPager>(R.id.viewpager_discover_banners)
                // Requires the fragment to be attached, since activity is cast without a null
                // check.
                viewPager.adapter = ImageAdapter(activity as Activity, imageUris.toTypedArray())

                val indicator = requireView().findViewById<PageIndicatorView>(R.id.viewpager_indicator)
                // Matches the indicator's dot count to the adapter's page count.
                indicator.setCount(imageUris.size)

            }
        }
    }

    private fun loadSection4(result: JSONArray) {
        // Reads the first element again, the same object loadSection0 uses, this time for its
        // homepage_perks block.
        val firstBlock = result.getJSONObject(0)
        if (firstBlock.getBoolean("success")) {
            val blocks = firstBlock.get("blocks")
            if (blocks is JSONObject) {
                val homepagePerks = blocks.getJSONObject("homepage_perks")
                val headline = requireView().findViewById<TextView>(R.id.discover_homepage_perk_heading)
                headline.text = homepagePerks.getString("heading")

                val subhead = requireView().findViewById<TextView>(R.id.discover_homepage_perk_subheading)
                subhead.text = homepagePerks.getString("subhead")
            }
        }
    }

    /**
     * An inner class so the inflater can come from the enclosing fragment's activity. The context
     * parameter is stored but not used for inflation.
     */
    private inner class ImageAdapter(var context: Context, var imageUrls: Array<String>) : PagerAdapter() {
        var mLayoutInflater: LayoutInflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return imageUrls.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // The page key is the inflated root view returned by instantiateItem, which is assumed
            // to be a LinearLayout.
            return view == `object` as LinearLayout
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = mLayoutInflater.inflate(R.layout.discover_homepage_banners_pager_item, container, false)

            val imageView = itemView.findViewById(R.id.banner_image_view) as ImageView
            // A blank URL leaves the page without an image rather than passing it to Picasso.
            if (imageUrls[position].isNotBlank()) {
                Picasso.get().load(imageUrls[position]).into(imageView)
            }

            container.addView(itemView)

            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Undoes the addView in instantiateItem, so the pager can drop pages it no longer
            // keeps.
            container.removeView(`object` as LinearLayout)
        }
    }

    private fun loadWhatsNew() {
        // Skips the section when no value is stored. If a stored value is not a PerksItem, the !!
        // throws.
        if (GlobalData.hasData("whats_new")) {
            val whatsNewPerks = (GlobalData.getData("whats_new") as? PerksItem)!!
            displaySection(whatsNewPerks)
        }
    }

    /**
     * Builds one titled section with a card per deal and appends it to all_perk_container after
     * all cards are added.
     */
    private fun displaySection(perkItem: PerksItem) {
        val layoutInflater = LayoutInflater.from(requireActivity())

        // The container is passed only for layout parameters; the row is attached at the end of
        // this method.
        val rowViewGroup = layoutInflater.inflate(R.layout.fragment_perk_list, requireView().findViewById<LinearLayout>(R.id.all_perk_container), false)
        val allDealsContainer = rowViewGroup.findViewById<LinearLayout>(R.id.all_deals_container)
        val sectionName = rowViewGroup.findViewById<TextView>(R.id.section_name)
        sectionName.text = perkItem.perksItemName

        val showAllButton = rowViewGroup.findViewById<TextView>(R.id.show_all_deals_button)
        showAllButton.setOnClickListener {
            val activity = activity as TransactionalFragment
            activity.addToBackStack(AllDealsFragment.newInstance(perkItem.code!!))
        }

        // A name containing "prestige" in any case switches to the dark style and a fixed title.
        // For example, "Prestige Perks" is shown as "Prestige Exclusives".
        val prestigeTagCheck = perkItem.perksItemName!!.contains("prestige", ignoreCase = true)
        if (prestigeTagCheck) {
            rowViewGroup.setBackgroundColor(Color.parseColor("#909BA2"))
            sectionName.setTextColor(Color.WHITE)
            sectionName.text = "Prestige Exclusives"
            showAllButton.setTextColor(Color.WHITE)
        } else {
            showAllButton.setTextColor(Color.parseColor("#0EB7E1"))
        }

        // dealContent must be non-null; each deal gets its own inflated card in the section's
        // container.
        perkItem.dealContent!!.forEach { deal ->
            val dealItemViewGroup = layoutInflater.inflate(R.layout.fragment_deal_item_vertical_layout, allDealsContainer, false)
            val dealImage = dealItemViewGroup.findViewById<ImageView>(R.id.deal_thumbnail)

            val dealTitle = dealItemViewGroup.findViewById<TextView>(R.id.deals_name)

            val dealDescription = dealItemViewGroup.findViewById<TextView>(R.id.deals_description)
            val dealValidity = dealItemViewGroup.findViewById<TextView>(R.id.deals_valid_until)

            val favButton = dealItemViewGroup.findViewById<ImageView>(R.id.button_favorite)
            favButton.setOnClickListener {
                // Without a stored logged-in account, tapping the heart does nothing.
                if (GlobalData.hasData("users_logged_in")) { // Check if logged in
                    val loggedInAccount = GlobalData.getData("users_logged_in") as String
                    val dealID = deal.id

                    // The local flag is flipped as soon as the task starts, without waiting for
                    // its reply, and the icon follows the new flag.
                    if (deal.isWishlisted == 0) {
                        SaveToWishlistTask().execute(loggedInAccount, dealID)
                        deal.isWishlisted = 1
                    } else {
                        RemoveFromWishlistTask().execute(loggedInAccount, dealID)
                        deal.isWishlisted = 0
                    }

                    // Only 0 and 1 map to an icon; any other value leaves the current image
                    // unchanged, here and in the initial setup below.
                    when (deal.isWishlisted) {
                        0 -> favButton.setImageResource(R.drawable.heart_outline)
                        1 -> favButton.setImageResource(R.drawable.heart_solid)
                    }
                }
            }

            // Update button image
            when (deal.isWishlisted) {
                0 -> favButton.setImageResource(R.drawable.heart_outline)
                1 -> favButton.setImageResource(R.drawable.heart_solid)
            }

            // A blank image URL leaves the thumbnail as inflated.
            if (deal.imageUrl.isNotBlank())
                Picasso.get().load(deal.imageUrl).into(dealImage)

            dealTitle.text = deal.headLine

            // Description
            val category = deal.category
            // A deal without a category shows an empty description.
            dealDescription.text = category?.name
            dealValidity.text = deal.endsOn

            // Prestige sections use white text on the darker background set above.
            if (prestigeTagCheck) {
                dealTitle.setTextColor(Color.WHITE)
                dealDescription.setTextColor(Color.WHITE)
            }

            dealItemViewGroup.setOnClickListener {
                // Sends the deal itself with the view_details command, so the listener can open it
                // without another lookup.
                val interactionData = FragmentInteractionEvent()
                interactionData.command = "view_details"
                interactionData.data = deal
                onFragmentInteractionListener?.apply {
                    onFragmentInteraction(Fragment(), interactionData)
                }
            }

            // Any non-zero redeem status shows the redeemed overlay.
            if (deal.redeemStatus != 0) {
                val redeemedImg = dealItemViewGroup.findViewById<View>(R.id.redeemed_layout)
                redeemedImg.visibility = View.VISIBLE
            }

            val perksLeft = dealItemViewGroup.findViewById<TextView>(R.id.perks_left)
            DealViewUtils.setLeftLabelText(perksLeft, deal)

            allDealsContainer.addView(dealItemViewGroup)
        }
        // Appended, not replaced, so every call adds one more section to this container.
        val whatsNewViewGroup = requireView().findViewById<LinearLayout>(R.id.all_perk_container)
        whatsNewViewGroup.addView(rowViewGroup)
    }

}
