/*
 * Shows the logged-in user's redeemed perks as a list and reports taps to the host. After the
 * activity is created, LoadTask shows the loading state, posts the stored email to the redeemed
 * endpoint off the main thread and turns the JSON array into DealItem objects. Back on the main
 * thread it ends the loading state. Only when a list came back does it install DealAdapter and a
 * click listener that sends a view_details event carrying the tapped DealItem.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.json.JSONArray
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.FragmentInteractionEvent
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseFragment
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem
import ph.com.telvanix.sm.smac.ui.widgets.RoundedImageView
import java.net.URLEncoder

class RedeemedDealsFragment : BaseFragment() {

    private lateinit var listView: ListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            // The inflated layout root is cast straight to ListView, so the layout's root view
            // must be a ListView.
            listView = inflater.inflate(R.layout.fragment_redeemed_perklist, container, false) as ListView

        return listView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LoadTask().execute()
    }

    inner class LoadTask: AsyncTask<Any, Void, HttpClientResponse?>() {
        override fun onPreExecute() {
            this@RedeemedDealsFragment.loadingFragment()
        }

        override fun doInBackground(vararg params: Any?): HttpClientResponse? {
            // With no logged-in user the task returns null, which onPostExecute handles like a
            // failure: loading ends and no adapter is set.
            if (GlobalData.hasData("users_logged_in")) {
                val email = GlobalData.getData("users_logged_in") as String

                val endpoint = MainApplication.endpoint.toString()
                var rtn = HttpClientResponse()

                // The email is URL-encoded for the form body, so, for example, a plus sign in the
                // address becomes %2B.
                val data = "email=" + URLEncoder.encode(email, "UTF-8")
                val url = "$endpoint/v1/perks/redeemed"
                try {
                    rtn = HttpClientHelper.doPost(url, data, "application/x-www-form-urlencoded")
                    val jsonResulArray = JSONArray(rtn.responseData as String)
                    val dealItems = ArrayList<DealItem>()
                    for (i in 0 until jsonResulArray.length()) {
                        val jsonObject = jsonResulArray.getJSONObject(i)
                        // A null from createFromJson throws here and is caught below, so one bad
                        // entry replaces the whole list with an error message.
                        dealItems.add(DealItem.Factory.createFromJson(jsonObject)!!)
                    }
                    rtn.responseData = dealItems
                } catch (e: Exception) {
                    // responseData then holds a message string rather than a list, and
                    // onPostExecute uses that to skip setting the adapter.
                    rtn.responseData = e.message
                }

                return rtn
            }
            return null
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            this@RedeemedDealsFragment.doneLoadingFragment()
            // This type check is what separates success from failure, so a message string or a
            // null result leaves the list empty.
            if (result?.responseData is MutableList<*>) {
                val dealItems = result.responseData as MutableList<DealItem>
                listView.adapter = this@RedeemedDealsFragment.DealAdapter(
                    this@RedeemedDealsFragment.activity!!,
                    dealItems
                )

                listView.setOnItemClickListener(object: AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // The item comes from the adapter, so it is the DealItem shown at that
                        // row.
                        val selectedDealItem = parent!!.adapter.getItem(position)
                        val event = FragmentInteractionEvent()
                        event.command = "view_details"
                        event.data = selectedDealItem
                        this@RedeemedDealsFragment.onFragmentInteractionListener?.onFragmentInteraction(this@RedeemedDealsFragment, event)

                    }
                })
            }
        }

    }

    /**
     * Binds each DealItem to a reusable horizontal deal row, shown with the redeemed section
     * visible and the wishlist button hidden.
     */
    private inner class DealAdapter(val ctx: Context, val deals: List<DealItem>) : BaseAdapter() {

        private var dealList = deals
        private var context = ctx

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val dealItem = getItem(position) as DealItem
            // Recycled rows are reused, so every view below is reset on each call, not only when a
            // row is first inflated.
            val rtn = convertView ?: layoutInflater.inflate(R.layout.fragment_deal_item_horizontal_layout, parent, false)
            val imgThumbnail = rtn.findViewById<RoundedImageView>(R.id.deal_thumbnail)
            val lblDealTitle = rtn.findViewById<TextView>(R.id.deals_name)
            val lblDealDescription = rtn.findViewById<TextView>(R.id.deals_description)

            val lblValidUntil = rtn.findViewById<TextView>(R.id.deals_valid_until)
            val redeemedLayout = rtn.findViewById<View>(R.id.redeemed_layout)
            redeemedLayout.visibility = View.VISIBLE
            val wishListButton = rtn.findViewById<View>(R.id.save_to_wishlist_button)
            wishListButton.visibility = View.GONE

            // Clearing first stops a recycled row from showing the previous deal's image while the
            // new one loads or when the URL is blank.
            imgThumbnail.removeImage()
            val url: String = dealItem.imageUrl
            if (url.isNotBlank()) {
                Picasso.get().load(url).error(R.drawable.ic_error_loading).into(imgThumbnail as Target)
            }

            lblDealTitle.text = dealItem.headLine
            // The valid-until label shows the category name and is cleared when category is null.
            lblValidUntil.text = dealItem.category?.name
            lblDealDescription.text = "Redeemed on ${dealItem.redeemedOn}"

            return rtn
        }

        override fun getItem(position: Int): Any? {
            return dealList[position]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getCount(): Int {
            return dealList.size
        }

    }
}
