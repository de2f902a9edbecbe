/*
 * Fetches preference categories from the server and saves a member's chosen categories, each call
 * running on its own AsyncTask so the network work stays off the main thread. Both load paths turn
 * a JSON array into PersonalizationItem objects, pair each with its list position, and post the
 * list to the inherited response holder. On any exception they post the exception message instead,
 * so observers of response may get either a list or a String.
 */
package ph.com.telvanix.sm.smac.ui.customization

import android.graphics.Color
import android.os.AsyncTask
import android.util.Pair
import java.net.URLEncoder

import org.json.JSONArray

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.register.data.PersonalizationItem

class PreferencesViewModel() : BaseViewModel() {
    /**
     * Dispatches on argument count: exactly two arguments (email, category string) start a save,
     * and any other count, including none, starts a full category load. It always returns null;
     * callers get results only through response.
     */
    override fun <T> execute(vararg params: Any?): T? {
        when (params.size) {
            2 -> SaveCategoriesTask().execute(params[0], params[1])
            else -> LoadCategoriesTask().execute()
        }
        return null
    }

    /**
     * Loads the categories already stored for this email rather than the full catalogue; the
     * result arrives through the same response holder as execute.
     */
    fun loadSavedPrefs(email: String) {
        LoadSavedCategoriesTask().execute(email)
    }

    private inner class LoadCategoriesTask : AsyncTask<Any?, Void, HttpClientResponse?>() {
        override fun doInBackground(vararg objects: Any?): HttpClientResponse? {
            val endpoint = "${MainApplication.getEndpoint()}"
            var response: HttpClientResponse? = HttpClientResponse()
            val url = "$endpoint/v1/categories"
            try {
                response = HttpClientHelper.doGet(url)
                val categories: MutableList<PersonalizationItem> = mutableListOf()
                // A null body makes this cast throw; the exception is caught below, but if doGet
                // returned null then response is null too, so no message is stored and null is
                // posted.
                val interestArr = JSONArray(response?.responseData as String)
                for (a in 0 until interestArr.length()) {
                    val interest = interestArr.getJSONObject(a)
                    // Every object must carry id, name, forecolor and bgcolor; a missing key, an
                    // id that is not an integer, or a color string that Color.parseColor rejects
                    // throws and ends the whole parse.
                    val id = interest.getString("id")
                    val name = interest.getString("name")
                    val textColor = interest.getString("forecolor")
                    val backgroundColor = interest.getString("bgcolor")
                    val parsedTextColor = Color.parseColor(textColor)
                    val parsedBackgroundColor = Color.parseColor(backgroundColor)

                    categories.add(
                        PersonalizationItem(
                            id.toInt(),
                            name,
                            parsedBackgroundColor,
                            parsedTextColor
                        )
                    )
                }
                // The Long in each pair is the item's position in the list, not its category id:
                // three categories give (0, first), (1, second), (2, third).
                val result = ArrayList<Pair<Long, PersonalizationItem?>>()
                for ((i, c) in categories.withIndex()) {
                    result.add(Pair(i.toLong(), c))
                }
                response?.responseData = result
            } catch (e: java.lang.Exception) {
                // This replaces any partial or raw body with the message, which can itself be
                // null.
                response?.responseData = e.message
            }
            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            // Runs on the main thread after doInBackground, so the list or error message is posted
            // from there.
            response.value = result?.responseData
        }
    }

    private inner class LoadSavedCategoriesTask : AsyncTask<Any?, Void, HttpClientResponse?>() {
        override fun doInBackground(vararg objects: Any?): HttpClientResponse? {
            val endpoint = "${MainApplication.getEndpoint()}"
            var response: HttpClientResponse? = HttpClientResponse()
            val email = (objects[0] as String)
            val url = "$endpoint/v1/members/get_preferences"
            try {
                val params = "email=${URLEncoder.encode(email.toLowerCase(), "UTF-8")}"
                response =
                    HttpClientHelper.doPost(url, params, "application/x-www-form-urlencoded")
                val categories: MutableList<PersonalizationItem> = mutableListOf()
                // The parsing below follows the same rules and failure paths as
                // LoadCategoriesTask.
                val interestArr = JSONArray(response?.responseData as String)
                for (a in 0 until interestArr.length()) {
                    val interest = interestArr.getJSONObject(a)
                    val id = interest.getString("id")
                    val name = interest.getString("name")
                    val textColor = interest.getString("forecolor")
                    val backgroundColor = interest.getString("bgcolor")
                    val parsedTextColor = Color.parseColor(textColor)
                    val parsedBackgroundColor = Color.parseColor(backgroundColor)

                    categories.add(
                        PersonalizationItem(
                            id.toInt(),
                            name,
                            parsedBackgroundColor,
                            parsedTextColor
                        )
                    )
                }
                val result = ArrayList<Pair<Long, PersonalizationItem?>>()
                for ((i, c) in categories.withIndex()) {
                    result.add(Pair(i.toLong(), c))
                }
                response?.responseData = result
            } catch (e: java.lang.Exception) {
                response?.responseData = e.message
            }
            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }

    /**
     * Sends the email and an already-joined category string, and passes the server's raw response
     * body on without parsing it.
     */
    private inner class SaveCategoriesTask : AsyncTask<Any?, Void, HttpClientResponse?>() {
        override fun doInBackground(vararg objects: Any?): HttpClientResponse? {
            val endpoint = "${MainApplication.getEndpoint()}"
            var response: HttpClientResponse? = HttpClientResponse()
            val email = objects[0] as String
            val categories = objects[1] as String
            val url = "$endpoint/v1/members/save_preferences"
            try {
                val params =
                    "email=${URLEncoder.encode(email.toLowerCase(), "UTF-8")}" + "&category=" + URLEncoder.encode(categories, "UTF-8")
                response =
                    HttpClientHelper.doPost(url, params, "application/x-www-form-urlencoded")
            } catch (e: java.lang.Exception) {
                response?.responseData = e.message
            }
            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            // Unlike the load tasks, this posts the body only as a String, never as a list.
            response.value = result?.responseData as String
        }
    }
}
