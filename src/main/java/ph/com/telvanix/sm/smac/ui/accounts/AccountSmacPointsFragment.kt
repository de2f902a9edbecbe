/*
 * Shows a loyalty card's points account: a pager with the points balance and spending progress,
 * card details, and two lists, one of transactions and one of points transfers. onActivityCreated
 * starts loading, shows both lists empty and then observes viewModel.response. A Card in that
 * stream fills the pager and details and asks the view model for both lists. Each list comes back
 * through the same stream and is routed to one list view by its first element's pthistSrc flag,
 * which ends loading. Every button first checks connectivity, then opens an activity or pushes a
 * fragment onto a TransactionalFragment host.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Queue

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.PointsTransferHistory
import ph.com.telvanix.sm.smac.event.TransactionalFragment
import ph.com.telvanix.sm.smac.ui.activities.FaqActivity
import ph.com.telvanix.sm.smac.ui.activities.RoadToPrestigeActivity
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.widgets.MyListView
import ph.com.telvanix.smac.accounts.ui.card.CardBlockActivity
import ph.com.telvanix.smac.accounts.ui.card.CardsActivity
import ph.com.telvanix.smac.accounts.ui.card.PointsTransferActivity
import ph.com.telvanix.smac.core.AppController
import ph.com.telvanix.smac.core.ui.WebContentActivity
import ph.com.telvanix.smac.core.utils.UiUtils

class AccountSmacPointsFragment : BaseFragment(){

    /**
     * Set in onCreateView; later code reaches views through requireView() instead.
     */
    private lateinit var rootView : View
    /**
     * Public and nullable: while it is null, onActivityCreated observes nothing and requests no
     * data, so it must be set before that callback.
     */
    var viewModel: AccountSmacPointsViewModel? = null

    companion object {
        fun newInstance(): AccountSmacPointsFragment {
            return AccountSmacPointsFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        rootView = inflater.inflate(R.layout.account_smac_points_fragment, container, false)
        return rootView
    }

    /**
     * Order matters: loading starts first, and both lists are reset to empty so their "not found"
     * labels show until data arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadingFragment()
        showTrans(ArrayList())
        showPthist(ArrayList())
        // The response carries either the loaded card or a list of transactions / points transfers
        viewModel?.response?.observe(viewLifecycleOwner, Observer {obj ->
            when(obj){
                is Card -> {
                    // The Card branch does not end loading; the two requests below answer through
                    // this same observer as lists, and those branches end it.
                    showDetails(obj)
                    viewModel?.getTrans()
                    viewModel?.getPthist()
                }
                is ArrayList<*> -> {
                    // Precondition: every element is a PointsTransferHistory, since the cast is
                    // unchecked and is not verified here.
                    val list = obj as ArrayList<PointsTransferHistory>
                    if(list.isNotEmpty()) {
                        // Only the first element decides where the whole list goes: [a (pthistSrc
                        // true), b (false)] is all shown as points-transfer history.
                        if (list[0].pthistSrc) {
                            showPthist(list)
                        } else {
                            showTrans(list)
                        }
                    }else{
                        // An empty list clears both lists.
                        showPthist(ArrayList())
                        showTrans(ArrayList())
                    }
                    // Either way the list ends loading.
                    doneLoadingFragment()
                }
                else ->{
                    // Any other object clears both lists and still ends loading, so the spinner
                    // never stays up.
                    showPthist(ArrayList())
                    showTrans(ArrayList())
                    doneLoadingFragment()
                }
            }
        })

        // The safe call tolerates a layout without this link; the page opened is
        // AppController.getHomeUrl() with "/login" appended, passed as the intent data.
        requireView().findViewById<TextView>(R.id.login_to_website)?.setOnClickListener {
            if(!hasInternetConnectivity()) {
                onInternetProblem()
                return@setOnClickListener
            }
            val intent = Intent(activity, WebContentActivity::class.java)
            intent.data = Uri.parse(AppController.getHomeUrl() + "/login")
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.faq_button).setOnClickListener { _ ->
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                startActivity(Intent(activity, FaqActivity::class.java))
            }
        }

        requireView().findViewById<LinearLayout>(R.id.manage_card).setOnClickListener {
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                startActivity(Intent(activity, CardsActivity::class.java))
            }
        }

        requireView().findViewById<LinearLayout>(R.id.transfer_points).setOnClickListener { v ->
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                val intent = Intent(context, PointsTransferActivity::class.java)
                // Precondition: GlobalData holds a Card under "loaded_card_key"; the non-null cast
                // throws if the entry is missing or of another type.
                val card = GlobalData.getData("loaded_card_key") as Card
                intent.putExtra("sm.extra.CARD_NUMBER", card.number)
                startActivity(intent, UiUtils.makeScaleUpAnimation(v))
            }
        }

        requireView().findViewById<LinearLayout>(R.id.btn_myperks).setOnClickListener {
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                // When the host activity is not a TransactionalFragment, the click does nothing.
                if (activity is TransactionalFragment) {
                    (activity as TransactionalFragment).addToBackStack(MyAccountPerks())
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.block_card_button).setOnClickListener {v ->
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                val intent = Intent(context, CardBlockActivity::class.java)
                // Same GlobalData precondition as the transfer button; the card number goes out
                // under this button's own extra key.
                val card = GlobalData.getData("loaded_card_key") as Card
                intent.putExtra("smac.extra.CARD_NUMBER", card.number)
                startActivity(intent, UiUtils.makeScaleUpAnimation(v))
            }
        }
        requireView().findViewById<LinearLayout>(R.id.btn_update_profile).setOnClickListener {
            if(!hasInternetConnectivity()) {
                onInternetProblem()
            }else {
                // Like the perks button, this only acts inside a TransactionalFragment host.
                if (activity is TransactionalFragment) {
                    (activity as TransactionalFragment).addToBackStack(UpdateProfileFragment.newInstance())
                }
            }
        }
    }

    /**
     * Each call builds a new adapter over the given list and replaces the one on
     * transaction_listview; rows are inflated fresh on every getView, ignoring convertView.
     */
    private fun showTrans(arrayList: ArrayList<PointsTransferHistory>) {

        val adapter = object : ArrayAdapter<PointsTransferHistory>(
                requireContext(),
                android.R.layout.simple_list_item_1,
                arrayList
        ) {
            @SuppressLint("ViewHolder")
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val itemView = layoutInflater.inflate(R.layout.account_card_transaction_item, parent, false)
                // getItem returns the list element at that position, so the non-null assertion
                // holds for any position the list view asks for.
                val points_transfer_item = getItem(position)!!

                val tv_dest_name = itemView.findViewById<TextView>(R.id.points_transfer_dest_name)
                tv_dest_name.text = points_transfer_item.destinationName

                val tv_trans_date = itemView.findViewById<TextView>(R.id.points_transfer_date)
                tv_trans_date.text = points_transfer_item.transactionDate

                val amount = points_transfer_item.pointsTransfered
                // Negative amounts are spent points, shown without the sign; the rest are earned points
                if (amount.startsWith("-")) {
                    val tv_trans_amount = itemView.findViewById<TextView>(R.id.points_transfer_amount)
                    tv_trans_amount.text = amount.substring(1)
                } else {
                    val tv_trans_amount = itemView.findViewById<TextView>(R.id.points_transfer_earned)
                    tv_trans_amount.text = amount
                }
                return itemView
            }
        }

        requireView().findViewById<MyListView>(R.id.transaction_listview).adapter = adapter
        // Nested scrolling is enabled so the list can scroll inside the fragment's scrolling
        // parent.
        requireView().findViewById<MyListView>(R.id.transaction_listview).isNestedScrollingEnabled = true

        // The placeholder label is shown only for an empty list, and the safe call tolerates its
        // absence.
        if(arrayList.isEmpty()){
            requireView().findViewById<TextView>(R.id.no_trans_found)?.visibility = View.VISIBLE
        }else {
            requireView().findViewById<TextView>(R.id.no_trans_found)?.visibility = View.GONE
        }
    }

    /**
     * Same pattern as showTrans, but it targets pthist_listview and its rows also show the
     * destination card number.
     */
    private fun showPthist(arrayList: ArrayList<PointsTransferHistory>) {

        val adapter = object : ArrayAdapter<PointsTransferHistory>(
                requireContext(),
                android.R.layout.simple_list_item_1,
                arrayList
        ) {
            @SuppressLint("ViewHolder")
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val itemView = layoutInflater.inflate(R.layout.account_card_pthist_item, parent, false)
                val points_transfer_item = getItem(position)!!

                val tv_dest_name = itemView.findViewById<TextView>(R.id.points_transfer_dest_name)
                tv_dest_name.text = points_transfer_item.destinationName

                val tv_trans_date = itemView.findViewById<TextView>(R.id.points_transfer_date)
                tv_trans_date.text = points_transfer_item.transactionDate

                val amount = points_transfer_item.pointsTransfered

                val tv_trans_amount = itemView.findViewById<TextView>(R.id.points_transfer_amount)
                // The amount keeps its sign and gains a suffix: "500" shows "500 Points", "-500"
                // shows "-500 Points".
                tv_trans_amount.text = "$amount Points"

                val tv_card = itemView.findViewById<TextView>(R.id.points_transfer_dest_card)
                tv_card.text = points_transfer_item.destinationCardNumber

                return itemView
            }
        }

        requireView().findViewById<MyListView>(R.id.pthist_listview).adapter = adapter
        requireView().findViewById<MyListView>(R.id.pthist_listview).isNestedScrollingEnabled = true

        if(arrayList.isEmpty()){
            requireView().findViewById<TextView>(R.id.no_pth_found)?.visibility = View.VISIBLE
        }else {
            requireView().findViewById<TextView>(R.id.no_pth_found)?.visibility = View.GONE
        }
    }

    @SuppressLint("WrongConstant", "WrongViewCast")
    private fun showDetails(card: Card) {
        // Every Card that arrives gets a fresh RoadAdapter bound to it, so the pager pages reflect
        // that card.
        val pager = requireView().findViewById<ViewPager>(R.id.card_points_pager).apply {
            adapter = RoadAdapter(card)
        }

        requireView().findViewById<TextView>(R.id.tv_member_stats).apply {
            text = card.membershipStatus
        }
        requireView().findViewById<TextView>(R.id.tv_card_valid_thru).apply {
            // expiry and since must be in MM/dd/yyyy form, or getDateWords throws.
            text = getDateWords(card.expiry)
        }
        requireView().findViewById<TextView>(R.id.tv_member_since).apply {
            text = getDateWords(card.since)
        }
    }

    /**
     * Drops the day and turns the month number into an abbreviated month name followed by the
     * year, using the default locale; unparseable input throws ParseException from parse.
     */
    private fun getDateWords(srcDate: String): String {
        val sdf = SimpleDateFormat("MM/dd/yyyy")
        val sdf2 = SimpleDateFormat("MMM yyyy")
        val dateParsed = sdf.parse(srcDate)
        return sdf2.format(dateParsed)
    }

    /**
     * Pages are built on demand. destroyItem queues removed views in recycleBin, and
     * instantiateItem reuses a queued view as it is before building a new one.
     */
    private inner class RoadAdapter(private var card: Card) : PagerAdapter() {

        /**
         * FIFO queue: views come out in the order destroyItem offered them.
         */
        private val recycleBin: Queue<View> = LinkedList()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {

            var view = recycleBin.poll()

            // A new page is built only when the queue is empty; the position then picks the
            // builder.
            if (view == null) {
                when (position) {
                    0 -> {
                        view = getBalanceView(container)
                    }
                    1 -> {
                        view = getRoadToPrestigeInfoView(container)
                    }
                    2 -> {
                        view = getEraffleView(container)
                    }
                }
            }
            // Index 0 puts the page view first among the container's children.
            container.addView(view, 0)

            // Throws if the bin is empty and the position is none of 0, 1 and 2; the two pages are 0 and 1.
            return view!!
        }

        /**
         * Built only for position 2; each tap builds and shows a new dialog whose dismiss_eraffle
         * text closes it.
         */
        private fun getEraffleView(container: ViewGroup): View {
            val inflater = LayoutInflater.from(container.context)
            val eraffleView = inflater.inflate(R.layout.card_points_eraffle, container, false)
            eraffleView.setOnClickListener { v ->
                val dialogBuilder = AlertDialog.Builder(container.context)
                // Inflated without a parent because the dialog supplies its own window.
                val dialogView = inflater.inflate(R.layout.e_raffle_dialog, null)
                dialogBuilder.setView(dialogView)
                val alertDialog = dialogBuilder.create()

                dialogView.findViewById<TextView>(R.id.dismiss_eraffle).setOnClickListener {
                    alertDialog.dismiss()
                }
                alertDialog.show()
            }
            // Tints the info icon white over its own pixels; the safe call tolerates a layout
            // without it.
            eraffleView.findViewById<ImageView>(R.id.icon_info)?.setColorFilter(
                    Color.WHITE,
                    PorterDuff.Mode.SRC_ATOP
            )
            return eraffleView
        }

        private fun getBalanceView(container: ViewGroup): View {
            val inflater = LayoutInflater.from(container.context)
            val balanceView = inflater.inflate(R.layout.card_points_balance, container, false)

            // Stamps the current date as "As of" with the full month name, the day and the year.
            val today = SimpleDateFormat("MMMM dd, yyyy")
            val df = DecimalFormat("#,##0")

            balanceView.findViewById<TextView>(R.id.smac_balance).apply {
                // The balance goes through toInt() and is grouped by thousands: 12345 shows as
                // "12,345".
                text = df.format(card.balance.toInt())
            }
            balanceView.findViewById<TextView>(com.mci.mysmac.sm.R.id.date_today).apply {
                text = "As of ${today.format(Date())}"
            }

            // Only prestige cards swap backgrounds; other cards keep the layout's defaults.
            if(card.isPrestige) {
                balanceView.findViewById<View>(R.id.bg_smac).visibility = View.GONE
                balanceView.findViewById<View>(R.id.bg_prestige).visibility = View.VISIBLE
            }


            return balanceView
        }

        private fun getRoadToPrestigeInfoView(container: ViewGroup): View {
            val df = DecimalFormat("#,##0")
            val inflater = LayoutInflater.from(container.context)
            val RtPInfoView = inflater.inflate(R.layout.card_points_road_to_prestige, container, false)

            val goal = RtPInfoView.findViewById<TextView>(R.id.goal)
            val bar = RtPInfoView.findViewById<View>(R.id.rtp_progress) as ProgressBar
            // The remaining amount to the goal: goal 50000.0 with spending 20000.0 leaves 30000.0,
            // shown as "30,000", and spending above the goal makes it negative.
            val gap = card.goal - card.spending

            goal.text = df.format(gap)
            // With max 100 the progress is a plain percentage.
            bar.max = 100
            // spending 20000.0 of goal 50000.0 gives 40.0, truncated to 40; ProgressBar clamps
            // values above max to 100.
            val percent = ((card.spending / card.goal) * 100).toInt()
            bar.isIndeterminate = false
            bar.progress = percent

            // Tapping the page background opens RoadToPrestigeActivity.
            RtPInfoView.findViewById<View>(R.id.bg1).setOnClickListener {
                startActivity(Intent(container.context, RoadToPrestigeActivity::class.java))
            }

            return RtPInfoView
        }

        /**
         * The removed view is queued so a later instantiateItem can reuse it instead of inflating
         * again.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as View
            container.removeView(view)
            recycleBin.offer(view)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Page keys are the views themselves, because instantiateItem returns the view it
            // added.
            return view == obj
        }

        /**
         * Positions 0, the balance view, and 1, the Road to Prestige page, are requested.
         */
        override fun getCount(): Int {
            return 2
        }
    }
}
