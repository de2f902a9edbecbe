/*
 * Fetches perks from the server on background tasks and publishes the parsed result, or an error
 * message, to the inherited response value that a fragment observes. A caller loads one category's
 * perks with execute or searchPerk, or searches by text with searchPerkByCategory. execute and
 * searchPerk store the category code in code before each LoadPerkTask is built, so the task
 * captures it. Each task posts a url-encoded form body in doInBackground and parses the reply in
 * onPostExecute, which runs on the main thread. The logged-in email, the prestige card and the
 * selected category filter are read from GlobalData when the request or parse runs.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.content.Context
import android.os.AsyncTask
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.perks.data.PerksItem

open class AllDealsViewModel : BaseViewModel() {

    var code: String? = null
    var context: Context? = null
    var fromSections = false

    /**
     * Expects params[0] as the category code and params[1] as an already url-encoded POST body;
     * both are cast to String, so other types throw here. Returns null at once, and the outcome
     * arrives later through response.
     */
    override fun <T> execute(vararg params: Any?): T? {

        this.code = params[0] as String
        LoadPerkTask().execute(code, params[1] as String)

        return null
    }

    /**
     * Returns the started task so the caller can keep or cancel it; the parsed sections, or an
     * error message, still arrive through response.
     */
    fun searchPerkByCategory(search: String): AsyncTask<*, *, *> {
        return LoadSectionsTask().execute(search)
    }

    /**
     * Makes the same request as execute but returns the task; params[1] is cast to String only
     * inside doInBackground.
     */
    fun searchPerk(vararg params: Any): AsyncTask<*, *, *> {
        this.code = params[0] as String
        return LoadPerkTask().execute(code, params[1] as Any)
    }

    /**
     * Runs a text search across categories; its reply is always parsed as a list of sections.
     */
    private inner class LoadSectionsTask : AsyncTask<Any, Void, HttpClientResponse>() {

        private val TAG = "AllDeals.LoadSections"

        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint.toString()
            var response = HttpClientResponse()
            var pm = "search=" + URLEncoder.encode(params[0] as String, "UTF-8")

            val queryString = endpoint + "/v1/perks/get_perks_by_category"

            if ((GlobalData.hasData("users_logged_in"))) {
                val email = (GlobalData.getData("users_logged_in") as String).toLowerCase()
                pm += "&email=" + URLEncoder.encode(email, "UTF-8")
            }

            if (GlobalData.hasData("loaded_card_key")) {
                val mCard = GlobalData.getData("loaded_card_key") as Card
                if (mCard.isPrestige) {
                    pm += "&prestige=1"
                }
            }

            pm += "&platform=Android"

            try {
                response = HttpClientHelper.doPost(queryString, pm, "application/x-www-form-urlencoded")
            } catch (e: Exception) {
                response.responseData = e
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {

            // Only the exception's message is published, so on failure observers see a String, or
            // null, rather than the exception.
            if (result?.responseData is Exception) {
                response.value = (result?.responseData as Exception).message

            } else {
                response.value = PerksItem.makeSections(result?.responseData as String)
            }
        }
    }

    private inner class LoadPerkTask : AsyncTask<Any, Void, HttpClientResponse>() {

        private val TAG = "AllDeals.LoadPerk"
        /**
         * Captured when the task is constructed, so a later call that changes code does not change
         * the code passed along with this task's results.
         */
        private val taskCode = code

        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint.toString()
            val response = HttpClientResponse()

            val pm = params[1] as String
            val category_id = params[0] as String
            // The category code becomes the last path segment: code "12" posts to
            // <endpoint>/v1/perks/12 with the caller's body unchanged.
            val queryString = endpoint + "/v1/perks/" + category_id

            try {

                // On success the helper's own response object is returned; the local one only
                // carries a caught exception.
                return HttpClientHelper.doPost(queryString, pm, "application/x-www-form-urlencoded")

            } catch (e: Exception) {
                response.responseData = e
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {

            if (result?.responseData is Exception) {
                response.value = (result?.responseData as Exception).message

            } else {
                response.value = makePerksItems(result?.responseData as String)
            }
        }

        // Accepts either a bare array of perks or an object holding "name" and "data"
        private fun makePerksItems(jsonString: String): ArrayList<PerksItem> {

            val categories = ArrayList<PerksItem>()

            try {

                // A bare array becomes a single PerksItem titled after the selected category
                // filter, or "All" when none is selected.
                if (jsonString.startsWith("[")) {

                    val categoryName = if (GlobalData.hasData("selectedCategoryFilter"))
                        (GlobalData.getData("selectedCategoryFilter") as Category).name
                    else
                        "All"

                    categories.add(PerksItem.make(JSONArray(jsonString), categoryName))

                } else {

                    val mJSonObject = JSONObject(jsonString)

                    // An object without "data" yields an empty list.
                    if (mJSonObject.has("data")) {

                        val item = mJSonObject.getJSONArray("data")
                        val category = mJSonObject.getString("name")
                        // taskCode copies code, which execute and searchPerk assign before
                        // constructing each LoadPerkTask, so it is set here.
                        categories.add(PerksItem.make(item, category, taskCode!!))
                    }
                }
            } catch (e: Exception) {
                // Any JSON or cast failure discards partial results and returns an empty list, so
                // parsing never surfaces an error to observers.
                categories.clear()
            }

            return categories
        }
    }
}
