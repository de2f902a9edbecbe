/*
 * Loads perk sections, or one category's perks, on a background task and publishes either the
 * parsed list or the Exception itself to the inherited response value. execute requests every
 * section, and filter appends a form fragment built by the caller to the request body. Each
 * LoadSectionsTask picks the endpoint in doInBackground and records in bySections how
 * onPostExecute must parse the reply.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.os.AsyncTask
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem

class PerkViewModel : BaseViewModel() {

    /**
     * Runs the unfiltered load: with no params, the body holds only the login, prestige and
     * platform values.
     */
    override fun <T> execute(vararg params: Any?): T? {
        LoadSectionsTask().execute()
        return null
    }

    /**
     * postBody must hold url-encoded form pairs such as category=12; an empty string behaves like
     * execute.
     */
    fun filter(postBody: String) {
        LoadSectionsTask().execute(postBody)
    }

    private inner class LoadSectionsTask : AsyncTask<Any, Void, HttpClientResponse>() {

        private val TAG = "Perk.LoadSections"

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main-thread callback, and each call builds a new task, so no two
         * requests share it.
         */
        var bySections = true

        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint.toString()
            var response = HttpClientResponse()
            var pm = ""

            var category: String? = null
            var queryString = endpoint + "/v1/perks/get_perks_by_category"

            if (GlobalData.hasData("users_logged_in")) {
                val email = (GlobalData.getData("users_logged_in") as String).toLowerCase()
                pm = "email=" + URLEncoder.encode(email, "UTF-8")
            }

            if (GlobalData.hasData("loaded_card_key")) {
                val mCard = GlobalData.getData("loaded_card_key") as Card
                if (mCard.isPrestige) {
                    pm += "&prestige=1"
                }
            }

            // The selected category filter only decides the endpoint; its name is not sent.
            if (GlobalData.hasData("selectedCategoryFilter")) {
                category = (GlobalData.getData("selectedCategoryFilter") as Category).name
            }

            if (params.isNotEmpty()) {

                val nameContains = params[0] as String

                if (nameContains.isNotEmpty()) {

                    if (pm.isNotEmpty())
                        pm += "&" + nameContains
                    else
                        pm = nameContains

                    if (category != null) {

                        queryString = endpoint + "/v1/perks/"
                        bySections = false
                    }
                }
            }

            // platform=Android always ends the body, with an ampersand only when something comes
            // before it.
            if (pm.isNotEmpty()) {
                pm += "&platform=Android"
            } else {
                pm = "platform=Android"
            }

            try {
                response = HttpClientHelper.doPost(queryString, pm, "application/x-www-form-urlencoded")

            } catch (e: Exception) {
                response.responseData = e
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {

            if (result?.responseData is Exception) {
                // The Exception object itself is published, and AllPerksFragment treats it as a
                // connectivity problem.
                response.value = result?.responseData

            } else if (bySections) {
                // Sections replies go through PerksItem.makeSections; single-category replies go
                // through makePerksItems below.
                response.value = PerksItem.makeSections(result?.responseData as String)
            } else {
                response.value = makePerksItems(result?.responseData as String)
            }
        }

        // Accepts either a bare array of perks or an object holding "name" and "data"
        private fun makePerksItems(jsonString: String): ArrayList<PerksItem> {
            val categories = ArrayList<PerksItem>()

            try {
                if (jsonString.startsWith("[")) {

                    val categoryName = if (GlobalData.hasData("selectedCategoryFilter"))
                        (GlobalData.getData("selectedCategoryFilter") as Category).name
                    else
                        "All"

                    categories.add(PerksItem.make(JSONArray(jsonString), categoryName))

                } else {

                    val mJSonObject = JSONObject(jsonString)

                    if (mJSonObject.has("data")) {

                        val item = mJSonObject.getJSONArray("data")
                        val category = mJSonObject.getString("name")
                        // Replies in this form get an empty code, since this view model keeps
                        // none.
                        categories.add(PerksItem.make(item, category, ""))
                    }
                }
            } catch (e: Exception) {
                categories.clear()
            }

            return categories
        }
    }
}
