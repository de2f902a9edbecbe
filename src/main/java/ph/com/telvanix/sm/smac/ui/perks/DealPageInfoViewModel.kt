/*
 * Loads one deal's full detail on a background task and publishes either a DealItem or, on any
 * failure, an error message to the inherited response value. execute takes an already url-encoded
 * body such as id=42 and posts it to get_perk_detail. The reply is parsed into a DealItem inside
 * doInBackground, so only the finished object reaches the main thread.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.os.AsyncTask
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel
import ph.com.telvanix.sm.smac.ui.perks.data.DealItem

class DealPageInfoViewModel : BaseViewModel() {

    override fun <T> execute(vararg params: Any?): T? {
        LoadPerkDetailTask().execute(params[0])
        return null
    }

    private inner class LoadPerkDetailTask : AsyncTask<Any, Void, HttpClientResponse>() {

        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint.toString()
            var response = HttpClientResponse()
            val strUrl = "$endpoint/v1/perks/get_perk_detail"

            try {
                response = HttpClientHelper.doPost(strUrl, params[0] as String, "application/x-www-form-urlencoded")
                val mJSonObject = JSONObject(response.responseData as String)
                response.responseData = DealItem.Factory.createFromJson(mJSonObject)

            } catch (e: Exception) {
                // Network, JSON and factory failures all end here. Their message, which may be
                // null, replaces the data, so observers never receive the Exception itself.
                response.responseData = e.message
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }
}
