/*
 * Loads the main screen's section list and the user's card data on background tasks, chosen by the
 * first argument to execute. LOAD_SECTIONS posts form data with the logged-in email, a prestige
 * flag and the platform. It then fetches discovery data through DiscoverViewModel to get banner
 * images and inserts a banner item after each matching section. GET_ACC posts a JSON request for
 * the given email, caches the raw reply in GlobalData and builds cards from it. Both tasks post
 * either their result or the caught exception to the inherited response on the main thread.
 */
package ph.com.telvanix.sm.smac.ui.main

import android.content.Context
import android.os.AsyncTask
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.CardList
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.discover.DiscoverViewModel
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem

class MainViewModel : BaseViewModel() {

    var context: Context? = null

    /**
     * params[0] must be a String key. An unmatched key starts nothing, GET_ACC reads the email
     * from params[1], and the method always returns null.
     */
    override fun <T> execute(vararg params: Any?): T? {
        when (params[0] as String) {
            LOAD_SECTIONS -> {

                val lst: LoadSectionsTask = LoadSectionsTask()
                lst.execute()
            }

            GET_ACC -> {
                val gt = GetAccTask()
                gt.execute(params[1])
            }

        }

        return null
    }

    private inner class LoadSectionsTask : AsyncTask<Any, Void, HttpClientResponse>() {
        private val TAG = "Main.LoadSections"
        /**
         * Filled in doInBackground and read in onPostExecute. Each call creates a new task, so the
         * list is never shared between loads.
         */
        private var perksItemList = ArrayList<PerksItem>()

        override fun doInBackground(vararg params: Any?): HttpClientResponse {
            var uri = MainApplication.endpoint
            var result = HttpClientResponse()
            var data = ""
            val table = "/v1/sections"

            uri = uri + table

            if (GlobalData.hasData("users_logged_in")) {
                val email = GlobalData.getData("users_logged_in") as String
                data = "email=" + URLEncoder.encode(email.toLowerCase(), "UTF-8")
            }

            if (GlobalData.hasData("loaded_card_key")) {
                val card = GlobalData.getData("loaded_card_key") as Card
                if (card.isPrestige) {
                    data = "$data&prestige=1"
                }
            }

            data = "$data&platform=Android"

            try {
                result = HttpClientHelper.doPost(uri, data, "application/x-www-form-urlencoded")
                val dvm = DiscoverViewModel()
                // The returned response is discarded; only the banner body stored in
                // bannerResultJson is read.
                dvm.collectDiscovery()

                val banners = loadBanners(JSONObject(dvm.bannerResultJson))
                val plj = PerksItem.makeSections(result.responseData as String)
                // Names match case-insensitively. For example, sections "Just For You" and
                // "Members Only" become [Just For You, banners, Members Only], and the second
                // one's code is stored. A null name throws here, and the exception is caught.
                for (item in plj) {

                    this.perksItemList.add(item)

                    if (item.perksItemName!!.startsWith("just", true)) {
                        this.perksItemList.add(PerksItem.makeBanners(banners))
                    }

                    if (item.perksItemName!!.contains("member", true)) {
                        MainApplication.membersOnlyCode = item.code
                    }
                }
            } catch (ex: Exception) {
                // perksItemList may already hold some items, but onPostExecute posts this
                // exception instead of the list.
                result.responseData = ex
            }

            return result
        }

        private fun loadBanners(homeBanners: JSONObject): ArrayList<String> {
            val strings = ArrayList<String>()

            // getBoolean throws when "success" is missing. A "banners" value that is not an array
            // leaves the list empty.
            if (homeBanners.getBoolean("success")) {
                when (val banners = homeBanners["banners"]) {
                    is JSONArray -> {
                        val ba = banners as JSONArray
                        val l = banners.length()
                        for (i in 0 until l) {
                            strings.add(ba.getJSONObject(i).getString("image_mobile"))
                        }
                    }
                }
            }

            return strings
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            // The data's type decides what is posted: an exception, or else the collected sections
            // list.
            if (result?.responseData is Exception) {
                response.value = result.responseData
            } else {
                response.value = perksItemList
            }
        }
    }

    private inner class GetAccTask : AsyncTask<Any, Void, HttpClientResponse>() {

        var card: CardList? = null

        override fun doInBackground(vararg params: Any?): HttpClientResponse {
            var uri = MainApplication.endpoint
            var result = HttpClientResponse()

            val table = "/v1/loyalty/form"
            uri = uri + table

            if (card != null) {
                result.responseCode = 200
                result.responseData = card
                return result
            }

            try {
                // execute passes its second argument here, so it arrives as params[0].
                val email = params[0] as String
                val param: String = makeParam(email)
                result = HttpClientHelper.doPost(uri, param)

                val json = result.responseData as String
                // The raw reply is cached before parsing, so it stays stored even if makeCards
                // throws.
                GlobalData.addData("acc_json", json)

                val cards = Card.makeCards(json)
                result.responseData = cards
            } catch (ex: Exception) {
                // Any failure posts the exception, so observers can tell an error from having no
                // cards.
                result.responseData = ex
            }

            return result
        }

        /**
         * Only the email varies. It is lowercased and escaped by JSONObject.quote, so an address
         * such as Ana"B@x becomes "ana\"b@x".
         */
        private fun makeParam(email: String): String {
            return "{\n" +
                    "\t\"RequestFormat\": {\n" +
                    "\t\t\"value\": \"myprofile\",\n" +
                    "\t\t\"encrypted\": 0,\n" +
                    "\t\t\"hash\": 0\n" +
                    "\t},\n" +
                    "\t\"FunctionCode\": {\n" +
                    "\t\t\"value\": \"ACC\",\n" +
                    "\t\t\"encrypted\": 0,\n" +
                    "\t\t\"hash\": 1\n" +
                    "\t},\n" +
                    "\t\"ReferenceNo\": {\n" +
                    "\t\t\"value\": \"1\",\n" +
                    "\t\t\"encrypted\": 0,\n" +
                    "\t\t\"hash\": 1\n" +
                    "\t},\n" +
                    "\t\"SourceSystem\": {\n" +
                    "\t\t\"value\": \"MOBILE APPS\",\n" +
                    "\t\t\"encrypted\": 0,\n" +
                    "\t\t\"hash\": 1\n" +
                    "    },\n" +
                    "    \"Email\": {\n" +
                    "        \"value\": " + JSONObject.quote(email.toLowerCase()) + ",\n" +
                    "        \"encrypted\": 1,\n" +
                    "        \"hash\": 1\n" +
                    "    }\n" +
                    "}"
        }

        /**
         * Posts the card list, or the exception caught in doInBackground.
         */
        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }
}
