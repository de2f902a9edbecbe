/*
 * Builds up to five transfer-history entries from a JSON response. makePthTransHistoryList reads
 * TransHistory.TransactionRecord and hands each record to makePtsTransHistory, which fills the
 * fields from one of two key sets picked by fromPthist and then rewrites the date for display.
 */
package ph.com.telvanix.sm.smac.data

import java.text.SimpleDateFormat
import org.json.JSONObject

class PointsTransferHistory {
    var pthistSrc = false
    var pointsTransfered: String = ""
    var destinationName: String = ""
    var establishmentName: String = ""
    var sourceCardNumber: String = ""
    var destinationCardNumber: String = ""
    var transactionDate: String = ""

    /**
     * Turns a "MM-dd-yyyy HH:mm:ss" string into the full month name, day and year, dropping the
     * time; any text that fails to parse is kept unchanged.
     */
    private fun formatDates() {
        val inpFormat = SimpleDateFormat("MM-dd-yyyy HH:mm:ss")
        val outFormat = SimpleDateFormat("MMMM dd, yyyy")
        try {
            val date = inpFormat.parse(transactionDate)
            transactionDate = outFormat.format(date)
        } catch (_: Exception) {
            // keep the date as received if it cannot be parsed
        }
    }

    companion object {
        /**
         * With fromPthist, all six keys are required and a missing one throws JSONException;
         * otherwise only BranchName may be absent, defaulting to empty, and the card and
         * establishment fields stay empty.
         */
        private fun makePtsTransHistory(json: JSONObject, fromPthist: Boolean = false): PointsTransferHistory {
            val pth = PointsTransferHistory()
            pth.pthistSrc = fromPthist
            if (fromPthist) {
                pth.apply {
                    destinationName = json.getString("DestFirstName")
                    establishmentName = json.getString("EstablishmentName")
                    pointsTransfered = json.getString("PtsTransfer")
                    sourceCardNumber = json.getString("SrcCardnumber")
                    destinationCardNumber = json.getString("DestCardnumber")
                    transactionDate = json.getString("TransactionDateTime")
                }
            } else {
                pth.apply {
                    destinationName = json.optString("BranchName", "")
                    transactionDate = json.getString("TransactionDateTime")
                    pointsTransfered = json.getString("TransactionAmount")
                }
            }
            pth.formatDates()


            return pth
        }

        fun makePthTransHistoryList(array: JSONObject,
                                    fromPthist: Boolean = false): ArrayList<PointsTransferHistory> {
            val pthList = arrayListOf<PointsTransferHistory>()
            val jArray = array.getJSONObject("TransHistory").getJSONArray("TransactionRecord")
            var len = jArray.length()
            // Only the first five records, in array order, are kept; an empty array gives an empty
            // list.
            if (len > 5) len = 5    // at most five records

            for (n in 0 until len) {
                val obj = jArray.getJSONObject(n)
                pthList.add(makePtsTransHistory(obj, fromPthist))
            }

            return pthList
        }
    }
}
