/*
 * Fetches three JSON documents from the server one after another and publishes them together as
 * one JSONArray through the inherited response value. execute starts a LoadTask, which runs
 * collectDiscovery in the background and posts the result's responseData on completion.
 * collectDiscovery also keeps each raw body in the public string fields, and MainViewModel reads
 * one of them after calling it directly.
 */
package ph.com.telvanix.sm.smac.ui.discover

import android.os.AsyncTask
import org.json.JSONArray
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel

class DiscoverViewModel : BaseViewModel() {

    var homepageResultJson = ""
    var blocksResultJson = ""
    var bannerResultJson = ""

    /**
     * Always returns null; the outcome arrives later through response.
     */
    override fun <T> execute(vararg params: Any?): T? {
        val lt = LoadTask()
        lt.execute()
        return null
    }

    fun collectDiscovery(): HttpClientResponse {
        var result = HttpClientResponse()

        try {
            var uri = MainApplication.endpoint + "/v1/blocks/homepage"
            result = HttpClientHelper.doGet(uri)
            // A non-String body makes this cast throw, so the catch below hands back the exception
            // instead.
            homepageResultJson = result.responseData as String

            uri = MainApplication.endpoint + "/v1/blocks/blocks"
            result = HttpClientHelper.doGet(uri)
            blocksResultJson = result.responseData as String

            uri = MainApplication.endpoint + "/v1/banners/homepage_banner"
            result = HttpClientHelper.doGet(uri)
            bannerResultJson = result.responseData as String


            // Array order is fixed: homepage at index 0, blocks at 1, banner at 2.
            val aJson = JSONArray()
            aJson.put(JSONObject(homepageResultJson))
            aJson.put(JSONObject(blocksResultJson))
            aJson.put(JSONObject(bannerResultJson))
            result.responseData = aJson
        } catch (ex: Exception) {
            // Any failure in a request, cast or parse replaces the data with the exception.
            result.responseData = ex
        }

        return result
    }

    private inner class LoadTask : AsyncTask<Any, Void, HttpClientResponse>() {
        override fun doInBackground(vararg params: Any?): HttpClientResponse {
            return collectDiscovery()
        }

        override fun onPostExecute(result: HttpClientResponse) {
            response.value = result.responseData
        }
    }
}
