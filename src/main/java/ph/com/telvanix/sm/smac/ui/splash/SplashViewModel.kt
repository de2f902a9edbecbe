/*
 * Loads the app's reference data from the backend on a background thread and hands the outcome
 * back to the view model's observers. A call to execute starts a LoadingTask, which fetches
 * brands, malls, categories and error codes one after another. Each JSON reply is parsed into a
 * list, or into code/message pairs, and stored in GlobalData. Whether the whole sequence succeeds
 * or fails, the result is posted once to response.
 */
package ph.com.telvanix.sm.smac.ui.splash

import android.content.Context
import android.os.AsyncTask
import org.json.JSONArray
import org.json.JSONObject
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Brand
import ph.com.telvanix.sm.smac.data.Category
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.Mall
import ph.com.telvanix.sm.smac.httpclient.CommandInterface
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel

class SplashViewModel : BaseViewModel(), CommandInterface{
    lateinit var context : Context

    /**
     * The first parameter must be a Context, or the cast throws. The method always returns null,
     * and callers get the real outcome through response.
     */
    override fun <T : Any?> execute(vararg params: Any?): T? {
        context = params[0] as Context
        LoadingTask(this).execute()
        return null
    }

    /**
     * The steps run strictly in order inside doInBackground. Any exception from the network, JSON
     * parsing or a cast skips every step after it, while lists stored by earlier steps stay in
     * GlobalData.
     */
    private class LoadingTask(private val model : SplashViewModel) : AsyncTask<Any, Void, HttpClientResponse>(){

        override fun doInBackground(vararg params: Any?): HttpClientResponse {
            val response = HttpClientResponse()

            try {
                model.parseBrands(model.getBrands())
                model.parseMalls(model.getMalls())

                //get categories
                model.parseCategories(model.getCategories())
                //get error codes
                model.getErrorCodes()

                response.responseData = "ok"
            }catch (e:Exception){
                // The exception object itself is stored, so an observer tells success from failure
                // by checking for the "ok" string versus a Throwable.
                response.responseData = e
            }

            return response
        }

        override fun onPostExecute(result: HttpClientResponse?) {
            // AsyncTask runs onPostExecute on the main thread, which is why response is set here
            // and not in doInBackground. A null result sets null.
            model.response.value = result?.responseData
        }
    }

    private fun getErrorCodes(){
        var uri = String.format("%s/v1/errors", MainApplication.endpoint)
        var httpResponse = HttpClientHelper.doGet(uri, "application/x-www-form-urlencoded")

        // The reply must be an object with an "errors" array. Each entry's code becomes a
        // GlobalData key whose value is its message, so the codes share one key space with the
        // list keys.
        var json = JSONObject(httpResponse.responseData as String)
        var errorsArr = json.getJSONArray("errors")

        // For an empty array the range 0..-1 yields no iterations. A length of 3 gives the indexes
        // 0, 1 and 2.
        for (i in 0..(errorsArr.length()-1)){
            var errorsObj = errorsArr.getJSONObject(i)
            var code = errorsObj.getString("code")
            var message = errorsObj.getString("message")
            GlobalData.addData(code, message)
        }
    }

    private fun parseBrands(result: HttpClientResponse?) {
        var brandList = arrayListOf<Brand>()

        // responseData must be a String holding a JSON array. A null result or a non-string value
        // makes the cast throw.
        var jsonArr = JSONArray(result?.responseData as String)
        for(i in 0..(jsonArr.length()-1) ){
            var jsonObj = jsonArr.getJSONObject(i)
            val id = jsonObj.getString("id")
            val name = jsonObj.getString("name")
            val logoUrl = jsonObj.getString("logo")
            brandList.add(Brand(id , name, logoUrl))

        }
        GlobalData.addData("brandListKey", brandList)
    }

    private fun getBrands(): HttpClientResponse {
        val uri = String.format("%s/v1/brands", MainApplication.endpoint)
        return HttpClientHelper.doGet(uri)
    }

    private fun parseMalls(result: HttpClientResponse?) {
        var mallList = arrayListOf<Mall>()

        val jsonArr = JSONArray(result?.responseData as String)
        for(i in 0..(jsonArr.length()-1) ){
            val jsonObj = jsonArr.getJSONObject(i)

            // Field parsing is left to Mall.createFromJson, so a malformed entry fails there.
            val mall = Mall.createFromJson(jsonObj)

            mallList.add(mall)
        }
        GlobalData.addData("mallListKey", mallList)
    }

    private fun getMalls(): HttpClientResponse {
        val uri = String.format("%s/v1/malls", MainApplication.endpoint)
        return HttpClientHelper.doGet(uri)
    }

    private fun parseCategories(result: HttpClientResponse?) {
        var categoryList = arrayListOf<Category>()

        // Every entry needs all four string fields, or getString throws and stops the whole
        // loading sequence.
        var jsonArr = JSONArray(result?.responseData as String)
        for(i in 0..(jsonArr.length()-1) ){
            var jsonObj = jsonArr.getJSONObject(i)
            val cat_id = jsonObj.getString("id")
            val name = jsonObj.getString("name")
            val forecolor = jsonObj.getString("forecolor")
            val bgcolor = jsonObj.getString("bgcolor")
            val category = Category(
                cat_id,
                name,
                forecolor,
                bgcolor
            )
            categoryList.add(category)

        }
        GlobalData.addData("categoryListKey", categoryList)

    }

    private fun getCategories(): HttpClientResponse {
        val uri = String.format("%s/v1/categories", MainApplication.endpoint)
        return HttpClientHelper.doGet(uri)

    }

}
