/*
 * Sends authenticated HTTP POST and GET requests and records each request and its reply in a
 * private SharedPreferences file. Both doPost and doGet open a connection and attach the same four
 * headers: Basic credentials from MainApplication, content type, Accept, and an API key read from
 * resources. They then apply fixed timeouts and read the whole reply through readResponseData into
 * an HttpClientResponse. The object is built on first use, when it installs a process-wide default
 * HTTPS socket factory and opens the preferences, so the application context must already exist by
 * then.
 */
package ph.com.telvanix.sm.smac.httpclient

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Date
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlin.text.Charsets
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.ui.util.Logger

object HttpClientHelper {
    /**
     * Audit entries go to this file; renaming it starts an empty store and leaves earlier entries
     * in the old file.
     */
    private const val PREFS_FILENAME = "smac.httpclient.audit.1"
    private val prefs: SharedPreferences =
        MainApplication.applicationContext()
            .getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)
    /**
     * One editor is shared by both request methods; every put is followed by commit, which writes
     * to disk before returning.
     */
    private val editor: SharedPreferences.Editor = prefs.edit()

    init {
        // Uses the platform's default trust managers
        try {
            val sslcontext = SSLContext.getInstance("SSL")
            // Null key and trust managers make the context use the platform defaults; the default
            // factory then applies to every HttpsURLConnection in the process, not only to
            // connections opened here.
            sslcontext.init(null, null, SecureRandom())
            HttpsURLConnection.setDefaultSSLSocketFactory(
                sslcontext.socketFactory
            )
        } catch (e: Exception) {
            // A failure is only logged, so connections keep whatever default factory was installed
            // before.
            Logger.logErrorMessage(e.message)
        }

        printLogs()
    }

    private fun getBasicAuthHeader(): String {
        // The cast throws ClassCastException unless the application context is a MainApplication;
        // credentials are read on every call, so changes apply to the next request.
        val mainApplication = MainApplication.applicationContext() as MainApplication
        val auth = mainApplication.username + ":" + mainApplication.password

        // NO_WRAP keeps the encoding on one line, since a line break would corrupt the header;
        // e.g. user "ab" and password "cd" give "ab:cd", encoded as "YWI6Y2Q=", so the header is
        // "Basic YWI6Y2Q=".
        val encodedData = Base64.encodeToString(
            auth.toByteArray(charset = Charsets.UTF_8), Base64.NO_WRAP
        )
        return "Basic $encodedData"
    }


    /**
     * A bad postUrl throws MalformedURLException, an IOException, before any connection exists;
     * postBody is sent unchanged as UTF-8 bytes, so form-encoded bodies must already be encoded by
     * the caller.
     */
    @Throws(IOException::class)
    fun doPost(
        postUrl: String,
        postBody: String,
        contentType: String = "application/json"
    ): HttpClientResponse {
        val httpClientResponse = HttpClientResponse()

        val url = URL(postUrl)

        val httpPostConnection = url.openConnection() as HttpURLConnection

        httpPostConnection.requestMethod =
            POST

        httpPostConnection.doInput = true

        // doOutput must be set before connecting, otherwise the outputStream call below fails.
        httpPostConnection.doOutput = true

        httpPostConnection.useCaches = false

        //         Basic Auth Header
        httpPostConnection.addRequestProperty(
            AUTHORIZATION, getBasicAuthHeader()
        )
        //         Content-Type
        httpPostConnection.addRequestProperty(
            CONTENT_TYPE, contentType
        )
        //         Accept
        httpPostConnection.addRequestProperty(
            ACCEPT, contentType
        )
        //         apiKey
        httpPostConnection.addRequestProperty(
            X_API_KEY, apiKey
        )

        // Connecting may take at most 5 s and each read at most 60 s; exceeding either throws
        // SocketTimeoutException, which propagates after the finally block disconnects.
        httpPostConnection.connectTimeout =
            connectTimeout

        httpPostConnection.readTimeout = readTimeout

        ///////////////////////////////////////////////////////////
        //        Real HTTP Connection
        ///////////////////////////////////////////////////////////

        try {
            httpPostConnection.connect()

            //        Post body
            val out = DataOutputStream(httpPostConnection.outputStream)
            try {
                out.write(postBody.toByteArray(Charsets.UTF_8))

                //         flush
                out.flush()
            } finally {
                out.close()
            }

            // Reading the status sends the request and waits for the reply, so it must follow
            // closing the body stream.
            val responseCode = httpPostConnection.responseCode
            httpClientResponse.responseCode = responseCode

            var responseData = readResponseData(httpPostConnection)

            httpClientResponse.responseData = responseData

            // Audit trail of the request and response
            editor.putString(Date().time.toString(), "HttpPost: " + postBody).commit()
            // Both audit entries are keyed by the current epoch millisecond; the first holds the
            // request body, this one the full reply text.
            editor.putString(Date().time.toString(), responseData).commit()

        } finally {
            //        close
            httpPostConnection.disconnect()
        }
        return httpClientResponse
    }

    //    Reads the whole response from the HttpUrlConnection
    @Throws(IOException::class)
    private fun readResponseData(httpPostConnection: HttpURLConnection): String {
        val reader = createBufferedReader(httpPostConnection)

        var responseData = ""

        // readLine strips line terminators, so lines are joined with no separator: a body "a\nb"
        // becomes "ab", and an empty body gives "".
        var currentLine = reader.readLine()
        while (currentLine != null) {
            responseData += currentLine
            currentLine = reader.readLine()
        }

        return responseData
    }

    //    reader on the errorStream if present, otherwise on the inputStream
    @Throws(IOException::class)
    private fun createBufferedReader(httpPostConnection: HttpURLConnection): BufferedReader {
        var reader: BufferedReader
        // errorStream is non-null only when the server answered with an error status and sent a
        // body, so error replies are read as text just like successful ones.
        if (httpPostConnection.errorStream != null) {
            reader = BufferedReader(
                InputStreamReader(
                    httpPostConnection.errorStream, UTF_8
                )
            )
        } else {
            reader = BufferedReader(
                InputStreamReader(
                    httpPostConnection.inputStream, UTF_8
                )
            )
        }
        return reader
    }

    /**
     * Follows the same steps as doPost without writing a body. Content-Type is still sent, and the
     * default value, charset included, is also sent as Accept.
     */
    @Throws(IOException::class)
    fun doGet(
        getUrl: String,
        contentType: String = "application/json; charset=utf-8"
    ): HttpClientResponse {

        val httpClientResponse = HttpClientResponse()

        val url = URL(getUrl)

        val httpGetConnection = url.openConnection() as HttpURLConnection

        httpGetConnection.requestMethod =
            GET

        httpGetConnection.doInput = true

        httpGetConnection.useCaches = false

        //         Basic Auth Header
        httpGetConnection.addRequestProperty(
            AUTHORIZATION, getBasicAuthHeader()
        )
        //         Content-Type
        httpGetConnection.addRequestProperty(
            CONTENT_TYPE, contentType
        )
        //         Accept
        httpGetConnection.addRequestProperty(
            ACCEPT, contentType
        )
        //         apiKey
        httpGetConnection.addRequestProperty(
            X_API_KEY, apiKey
        )

        httpGetConnection.connectTimeout =
            connectTimeout

        httpGetConnection.readTimeout = readTimeout

        ///////////////////////////////////////////////////////////
        //        Real HTTP Connection
        ///////////////////////////////////////////////////////////

        try {
            httpGetConnection.connect()

            val responseCode = httpGetConnection.responseCode
            httpClientResponse.responseCode = responseCode

            var responseData = readResponseData(httpGetConnection)

            httpClientResponse.responseData = responseData

            // Audit trail of the request and response
            editor.putString(Date().time.toString(), "HttpGet: " + getUrl).commit()
            // For GET the first audit entry records the URL instead of a body.
            editor.putString(Date().time.toString(), responseData).commit()
        } finally {
            //        close
            httpGetConnection.disconnect()
        }
        return httpClientResponse
    }

    /**
     * Read from string resources on every access, not cached.
     */
    private val apiKey: String
        get() {
            return MainApplication.applicationContext().getString(R.string.x_api_key)
        }

    private val connectTimeout: Int
        get() = 5000

    private val readTimeout: Int
        get() = 60000

    private fun printLogs() {
    }

    //    HTTP Method
    private const val POST = "POST"
    private const val GET = "GET"

    //    HTTP Headers
    private const val CONTENT_TYPE = "Content-Type"
    private const val AUTHORIZATION = "Authorization"
    private const val ACCEPT = "Accept"
    private const val X_API_KEY = "X-API-KEY"
    /**
     * Public so callers can pass it to doPost as contentType; it is then also sent as Accept.
     */
    const val APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded"

    //    charset
    private const val UTF_8 = "UTF-8"
}
