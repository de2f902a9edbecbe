/*
 * Sends a perk redemption request in the background and publishes the reply through the inherited
 * response holder. execute stores the context and passes the form body to RedeemTask. It returns
 * null at once, and the result arrives later on the main thread through onPostExecute.
 */
package ph.com.telvanix.sm.smac.ui.perks

import android.content.Context
import android.os.AsyncTask
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel

class RedeemViewModel : BaseViewModel() {
    private lateinit var context: Context

    override fun <T> execute(vararg params: Any?): T? {
        context = params[0] as Context

        val redeemTask = RedeemTask()
        redeemTask.execute(params.get(1))

        return null
    }

    private inner class RedeemTask : AsyncTask<Any, Void, HttpClientResponse?>() {
        override fun doInBackground(vararg params: Any?): HttpClientResponse? {
            val endpoint = MainApplication.endpoint.toString()
            var rtn = HttpClientResponse()

            val url = "$endpoint/v1/perks/redeem"

            try {
                rtn = HttpClientHelper.doPost(url, params.get(0) as String, "application/x-www-form-urlencoded")
                // On success responseData holds a JSONObject, but if posting or parsing throws, it
                // holds the exception message string instead, so observers must check its type.
                rtn.responseData = JSONObject(rtn.responseData as String)
            } catch (e: Exception) {
                rtn.responseData = e.message
            }
            return rtn
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }
}
