/*
 * Loads a card's recent transactions or points transfers from the loyalty form endpoint and
 * publishes the parsed result through the view model's response holder. Each public loader reads
 * the loaded card from GlobalData, then starts an AsyncTask that posts a JSON form body, parses
 * the reply on the background thread and hands it to onPostExecute on the main thread. The two
 * tasks differ only in their function code and in the extra argument passed to the parser.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.os.AsyncTask
import android.util.Log

import org.json.JSONObject

import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.data.Card
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.data.PointsTransferHistory
import ph.com.telvanix.sm.smac.httpclient.HttpClientHelper
import ph.com.telvanix.sm.smac.httpclient.HttpClientResponse

class AccountSmacPointsViewModel : AccountsViewModel() {

    /**
     * Last card read by a loader; null until getTrans or getPthist finds a loaded card in
     * GlobalData.
     */
    var card: Card? = null

    fun getTrans() {
        // Without a loaded card nothing is requested, and the response holder keeps whatever value
        // it had.
        if (GlobalData.hasData("loaded_card_key")) {
            card = GlobalData.getData("loaded_card_key") as Card

            GetTransactionHistory().execute(card?.number)
        }
    }

    /**
     * Same flow as getTrans, but sends the PTHIST body and parses the reply with the extra true
     * argument.
     */
    fun getPthist() {
        if (GlobalData.hasData("loaded_card_key")) {
            card = GlobalData.getData("loaded_card_key") as Card

            GetPthistHistory().execute(card?.number)
        }
    }

    /**
     * Returns null; loading goes through getTrans and getPthist instead.
     */
    override fun <T> execute(vararg params: Any?): T? {
        return null
    }

    private inner class GetTransactionHistory : AsyncTask<Any, Void, HttpClientResponse>() {

        /**
         * Runs off the main thread; params[0] must be the card number as a String.
         */
        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint

            var response = HttpClientResponse()

            val url = "$endpoint/v1/loyalty/form"

            // A failed post, a reply that is not a String or malformed JSON all end in the catch,
            // so the result carries either the parsed list or the exception message.
            try {
                response = HttpClientHelper.doPost(url, makeParam(params[0] as String))

                Log.d("GetTransactionHistory", response.responseData as String)

                response.responseData = PointsTransferHistory.makePthTransHistoryList(JSONObject(response.responseData as String))
            } catch (e: Exception) {
                response.responseData = e.message
            }

            return response
        }

        // Request body for the last five transactions of the card, newest first
        private fun makeParam(cardNumber: String): String {
            // The card number goes into the JSON text as-is and is marked encrypted and hashed;
            // only FunctionCode differs from the PTHIST body.
            return """{
    "RequestFormat": {
        "value": "transaction_history",
        "encrypted": "0",
        "hash": "0"
    },
    "FunctionCode": {
        "value": "TRANS",
        "encrypted": "0",
        "hash": "1"
    },
    "ReferenceNo": {
        "value": "1",
        "encrypted": "0",
        "hash": "1"
    },
    "SourceSystem": {
        "value": "MOBILE APPS",
        "encrypted": "0",
        "hash": "1"
    },
    "CardNumber": {
        "value": "$cardNumber",
        "encrypted": "1",
        "hash": "1"
    },
    "MaxTranCount": {
        "value": 5,
        "encrypted": "0",
        "hash": "1"
    },
    "Sort": {
        "value": "D",
        "encrypted": "0",
        "hash": "1"
    }
}"""
        }

        /**
         * Back on the main thread, writes the parsed list, the error message or null into the
         * enclosing view model's response.
         */
        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }

    private inner class GetPthistHistory : AsyncTask<Any, Void, HttpClientResponse>() {

        override fun doInBackground(vararg params: Any): HttpClientResponse? {

            val endpoint = MainApplication.endpoint

            var response = HttpClientResponse()

            val url = "$endpoint/v1/loyalty/form"

            try {
                response = HttpClientHelper.doPost(url, makeParam(params[0] as String))

                Log.d("GetPthistHistory", response.responseData as String)

                // The true argument is the only parsing difference from the TRANS reply.
                response.responseData = PointsTransferHistory.makePthTransHistoryList(JSONObject(response.responseData as String), true)

            } catch (e: Exception) {
                response.responseData = e.message
            }

            return response
        }

        // Request body for the last five points transfers of the card, newest first
        private fun makeParam(cardNumber: String): String {
            return """{
    "RequestFormat": {
        "value": "transaction_history",
        "encrypted": "0",
        "hash": "0"
    },
    "FunctionCode": {
        "value": "PTHIST",
        "encrypted": "0",
        "hash": "1"
    },
    "ReferenceNo": {
        "value": "1",
        "encrypted": "0",
        "hash": "1"
    },
    "SourceSystem": {
        "value": "MOBILE APPS",
        "encrypted": "0",
        "hash": "1"
    },
    "CardNumber": {
        "value": "$cardNumber",
        "encrypted": "1",
        "hash": "1"
    },
    "MaxTranCount": {
        "value": 5,
        "encrypted": "0",
        "hash": "1"
    },
    "Sort": {
        "value": "D",
        "encrypted": "0",
        "hash": "1"
    }
}"""
        }

        /**
         * Writes the same response field as GetTransactionHistory, so whichever task finishes last
         * decides the value.
         */
        override fun onPostExecute(result: HttpClientResponse?) {
            response.value = result?.responseData
        }
    }
}
