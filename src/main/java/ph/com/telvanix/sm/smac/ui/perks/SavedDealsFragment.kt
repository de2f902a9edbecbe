/*
 * Shows the logged-in member's saved deals as a list. When the activity is created, an AsyncTask
 * posts the member's email to the wishlist endpoint off the main thread, parses the JSON array
 * into DealItem objects and replaces the response data with that list. Back on the main thread it
 * adds a footer row, binds a DealAdapter and forwards each row click as a "view_details" event to
 * the interaction listener. The task relies on onCreateView having already assigned listView.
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
import java.net.URLEncoder
import java.text.SimpleDateFormat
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

class SavedDealsFragment : BaseFragment() {

    private lateinit var listView : ListView



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The layout's root is cast straight to ListView, so that layout must have a ListView as
        // its root or this throws ClassCastException.
        listView = inflater.inflate(R.layout.fragment_redeemed_perklist, container, false) as ListView

        return listView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);

        // Starting the load here, after onCreateView, ensures listView is assigned before
        // onPostExecute touches it.
        LoadTask().execute()

    }



    inner class LoadTask : AsyncTask<Any, Void, HttpClientResponse?>() {

        /**
         * Calls loadingFragment before the request, and onPostExecute calls doneLoadingFragment
         * whatever the outcome.
         */
        override fun onPreExecute() {
            loadingFragment()
        }

        /**
         * Returns null when no member is logged in. Otherwise responseData holds a list of
         * DealItem on success or the exception message on failure, and onPostExecute tells these
         * apart by type.
         */
        override fun doInBackground(vararg params: Any?): HttpClientResponse? {

            if(GlobalData.hasData("users_logged_in")){

                var member = GlobalData.getData("users_logged_in") as String
                var endpointURL = MainApplication.endpoint.toString()

                var response = HttpClientResponse()

                var data = "email=" + URLEncoder.encode(member, "UTF-8")
                var url = endpointURL + "/v1/members/wishlist"

                try {
                    response = HttpClientHelper.doPost(url,data,"application/x-www-form-urlencoded");

                    var jsonResult = response.responseData as String;


                    var jsonDealsArray = JSONArray(jsonResult)
                    var dealList = ArrayList<DealItem>();

                    // Runs over indices 0 through length-1 inclusive; for an empty array the range
                    // 0..-1 is empty, so dealList stays empty.
                    for(i in 0.rangeTo(jsonDealsArray.length()-1)){;

                        var dealItemJSONObject = jsonDealsArray.getJSONObject(i);
                        // The contains check below compares items with DealItem's equals, so what
                        // counts as a duplicate is decided by that class.
                        var dealItem = DealItem.Factory.createFromJson(dealItemJSONObject)

                        // Skip deals that are already in the list
                        if(!dealList.contains(dealItem)){
                            dealList.add(dealItem!!)
                        }

                    }


                    // Swapping the raw JSON string for the parsed list is what lets onPostExecute
                    // detect success with its MutableList check.
                    response.responseData = dealList

                    return response;
                }catch (e : Exception){
                    // Any failure, such as a network error, non-string data or bad JSON, stores a
                    // String here, so onPostExecute binds nothing.
                    response.responseData = e.message
                    return response;
                }

            }else{
                return null;
            }

        }

        override fun onPostExecute(result: HttpClientResponse?) {

            doneLoadingFragment()

            // The activity check skips binding if the fragment was detached while the request ran;
            // a null result or an error string fails the type check.
            if(activity != null && result?.responseData is  MutableList<*>){

                var dealList = result?.responseData as MutableList<DealItem>

                //Add an empty view item at the last part of the
                //list view

                var lastRowView = layoutInflater.inflate(R.layout.no_more_saved_perks,listView,false)

                // Passing false for isSelectable makes the footer row unclickable, so clicks only
                // come from deal rows.
                listView.addFooterView(lastRowView, null, false)

                listView.adapter = DealAdapter(activity!!,dealList);
                listView.setOnItemClickListener(object : AdapterView.OnItemClickListener{
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                        // With a footer added, parent's adapter wraps DealAdapter, and getItem on
                        // a deal row's position returns that DealItem.
                        var adapter = parent!!.adapter;

                        var clickedDeal = adapter.getItem(position);

                        var event = FragmentInteractionEvent();
                        event.command = "view_details"
                        event.data  = clickedDeal

                        // If no listener is set, the click is ignored.
                        onFragmentInteractionListener?.onFragmentInteraction(this@SavedDealsFragment, event)

                    }
                })
            }
        }

    }


    /**
     * Row ids are simply positions, as getItemId returns position.
     */
    private inner class DealAdapter(ctx: Context, deals: List<DealItem>) : BaseAdapter(){

        private val context = ctx;
        private val dealList = deals;



        /**
         * Reparses a date from the "MMM dd, yyyy" pattern into "MMMM dd", dropping the year and
         * using the default locale; it returns an empty string if parsing fails.
         */
        public fun formatDate(endsOn : String) : String{

            var sourceSimpleDateFormat = SimpleDateFormat("MMM dd, yyyy");
            var targetSimpleDateFormat = SimpleDateFormat("MMMM dd");

            try {

                var sourceDate = sourceSimpleDateFormat.parse(endsOn);

                var targetDateString = targetSimpleDateFormat.format(sourceDate);

                return targetDateString

            }catch (e : Exception){
                return ""
            }

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {


            var item: Any? = getItem(position);
            var dealItem = item as DealItem;

            var convertViewRef = convertView

            // A recycled row is reused as is; a new row is inflated only when none is given.
            if(convertViewRef == null){
                convertViewRef = layoutInflater.inflate(R.layout.fragment_deal_item_horizontal_layout,parent,false)
            }


            var thumbNail = convertViewRef!!.findViewById<RoundedImageView>(R.id.deal_thumbnail);
            var dealName = convertViewRef.findViewById<TextView>(R.id.deals_name);
            var dealDescription = convertViewRef.findViewById<TextView>(R.id.deals_description);
            var dealValidUntil = convertViewRef.findViewById<TextView>(R.id.deals_valid_until);

            // Clearing the image first stops a recycled row from keeping an earlier deal's
            // picture, including when this deal has no image URL.
            thumbNail.removeImage()

            if(dealItem.imageUrl.length > 0){
                Picasso.get().load(dealItem.imageUrl).into(thumbNail);
            }

            dealName.text = dealItem.headLine
            dealValidUntil.text = dealItem.category?.name

            // endsOn is shown exactly as received, after the "Until " prefix.
            dealDescription.text = untilKeyword + dealItem.endsOn


            return convertViewRef

        }

        override fun getItem(position: Int): Any? {
            return dealList.get(position)
        }

        override fun getCount(): Int {

            return dealList.count()
        }

        override fun getItemId(position: Int): Long {
            return position.toLong();
        }

    }


    /**
     * Prefix for each row's description line, read by DealAdapter.getView.
     */
    private val untilKeyword = "Until ";

}
