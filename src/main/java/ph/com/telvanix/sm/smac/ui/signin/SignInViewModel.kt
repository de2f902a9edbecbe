/*
 * Turns sign-in arguments into a hand-built JSON request body, posts it from an AsyncTask to
 * MainApplication.endpoint plus /v1/loyalty/form, and publishes the outcome on the inherited
 * response LiveData. execute picks the body by argument count: two for email and password, three
 * for a social sign-in. It returns before the network call ends, so callers must observe response.
 * The posted value is the response data or, if the request threw, the exception itself.
 */
package ph.com.telvanix.sm.smac.ui.signin

import android.os.AsyncTask

import org.json.JSONObject

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse
import ph.com.telvanix.sm.smac.ui.base.BaseViewModel

class SignInViewModel : BaseViewModel() {
    /**
     * Always returns null; the server reply arrives later through response when PerformTask
     * finishes.
     */
    override fun <T> execute(vararg params: Any?): T? {
        val body = makeRequestBody(params)
        val task = PerformTask()
        task.execute(body)
        return null
    }

    // Two params: email and password sign-in; three params: social network sign-in
    private fun makeRequestBody(params: Array<out Any?>): String {
        // Stays empty for any other argument count, and execute still posts it.
        var body = ""
        if(params.size == 2)
            body = makeSignInRequest(params)
        else if(params.size == 3)
            body = makeLogSocNetRequest(params)
        return body
    }

    // Escapes a value for use inside a JSON string literal
    private fun jsonEscape(value: String): String {
        // JSONObject.quote wraps the value in quotes and escapes it, and the substring drops those
        // quotes; a"b becomes a\"b.
        val quoted = JSONObject.quote(value)
        return quoted.substring(1, quoted.length - 1)
    }

    private fun makeLogSocNetRequest(params: Array<out Any?>): String {
        // A null or non-String argument makes these casts throw inside execute, before any task
        // starts.
        val param1 = params[0] as String
        // The third argument, 01 or 02 from SignInFragment, travels as SocNetLink; params[1] is
        // not used.
        val param2 = params[2] as String
        // The flags are JSON numbers in this body, while makeSignInRequest sends them as quoted
        // strings; the email is lower-cased first.
        var body = "{\n" +
                "\t\"RequestFormat\": {\n" +
                "\t\t\"value\": \"LogSocNetRequest\",\n" +
                "\t\t\"encrypted\": 0,\n" +
                "\t\t\"hash\": 0\n" +
                "\t},\n" +
                "\t\"FunctionCode\": {\n" +
                "\t\t\"value\": \"LOGSOCNET\",\n" +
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
                "        \"value\": \"${jsonEscape(param1.toLowerCase())}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    },\n" +
                "    \"SocNetLink\": {\n" +
                "        \"value\": \"${jsonEscape(param2)}\",\n" +
                "        \"encrypted\": 1,\n" +
                "        \"hash\": 1\n" +
                "    }\n" +
                "}"
        return body
    }

    private fun makeSignInRequest(params: Array<out Any?>): String {
        // The email is sent as typed, without the lower-casing the social request applies.
        val param1 = params[0] as String
        val param2 = params[1] as String
        var body = "{\n" +
                "  \"RequestFormat\": {\n" +
                "    \"value\": \"LogRequest\",\n" +
                "    \"encrypted\": \"0\",\n" +
                "    \"hash\": \"0\"\n" +
                "  },\n" +
                "  \"FunctionCode\": {\n" +
                "    \"value\": \"LOG\",\n" +
                "    \"encrypted\": \"0\",\n" +
                "    \"hash\": \"1\"\n" +
                "  },\n" +
                "  \"ReferenceNo\": {\n" +
                "    \"value\": \"1\",\n" +
                "    \"encrypted\": \"0\",\n" +
                "    \"hash\": \"1\"\n" +
                "  },\n" +
                "  \"SourceSystem\": {\n" +
                "    \"value\": \"MOBILE APPS\",\n" +
                "    \"encrypted\": \"0\",\n" +
                "    \"hash\": \"1\"\n" +
                "  },\n" +
                "  \"Email\": {\n" +
                "    \"value\": \"${jsonEscape(param1)}\",\n" +
                "    \"encrypted\": \"1\",\n" +
                "    \"hash\": \"1\"\n" +
                "  },\n" +
                "  \"Password\": {\n" +
                "    \"value\": \"${jsonEscape(param2)}\",\n" +
                "    \"encrypted\": \"1\",\n" +
                "    \"hash\": \"1\"\n" +
                "  }\n" +
                "}"
        return body
    }

    private fun asyncLogin(params: String) : HttpClientResponse{
        // Runs on the task's background thread, so the blocking post never touches the main
        // thread.
        val url = MainApplication.endpoint + "/v1/loyalty/form"
        return HttpClientHelper.doPost(url, params)
    }

    /**
     * Inner so onPostExecute can write the outer view model's response; doInBackground runs off
     * the main thread and onPostExecute on it.
     */
    private inner class PerformTask : AsyncTask<Any,Void,HttpClientResponse>(){
        override fun doInBackground(vararg params: Any?): HttpClientResponse? {
            // A fresh response object also serves as the holder for a caught exception.
            var httpClientResponse = HttpClientResponse()
            try {
                httpClientResponse = asyncLogin(params[0] as String)
            } catch (ex : Exception){
                // Any failure is passed on as the exception object rather than rethrown;
                // SignInFragment's JSON parse then rejects it and takes its error path.
                httpClientResponse.responseData = ex
            }
            return httpClientResponse
        }

        override fun onPostExecute(result: HttpClientResponse) {
            // Setting value on the main thread delivers the result to observers such as
            // SignInFragment.
            response.value = result.responseData
        }
    }


}
