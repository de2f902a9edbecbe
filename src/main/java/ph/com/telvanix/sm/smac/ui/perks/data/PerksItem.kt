/*
 * Turns perks JSON into PerksItem sections, each holding a list of DealItem entries, and builds a
 * banner-only section from image URLs. The public string entry point parses the text as an array
 * and delegates to the private array overload. That overload builds each section by calling make
 * on its "data" array. Failures are logged through Logger, not thrown, so callers receive whatever
 * sections were built.
 */
package ph.com.telvanix.sm.smac.ui.perks.data

import ph.com.telvanix.sm.smac.ui.util.Logger
import org.json.JSONArray
import org.json.JSONException

data class PerksItem(var perksItemName : String? = "", var dealContent : List<DealItem>? = null, var code : String? = "",var totalItems : String ="") {

    /**
     * Declared in the body, so the data class's equals, hashCode and copy ignore it; it is set
     * after construction from the section's optional "id".
     */
    var id : String = ""

    companion object {
        /**
         * Text that is not a valid JSON array is logged and yields an empty list instead of an
         * exception.
         */
        fun makeSections(sectionResponse : String) : ArrayList<PerksItem> {
            val perksMap = arrayListOf<PerksItem>()
            try {
                val sectionArray = JSONArray(sectionResponse)
                perksMap.addAll(makeSections(sectionArray))
            } catch (e : Exception) {
                Logger.logErrorMessage(e.message)
            }
            return perksMap
        }

        // Stops at the first malformed section and keeps the sections parsed before it
        private fun makeSections(sectionArray : JSONArray) : ArrayList<PerksItem> {
            val perksMap = arrayListOf<PerksItem>()
            try {
                for(i in 0 until sectionArray.length()) {
                    val sectionJsonObject = sectionArray.getJSONObject(i)
                    val name = sectionJsonObject.getString("name")
                    var code = sectionJsonObject.optString("code","")
                    // Example: code "" with slug "food" gives code "food"; if both are absent the
                    // code stays "".
                    if (code.isEmpty()) code = sectionJsonObject.optString("slug","")
                    val dataJsonArray = sectionJsonObject.getJSONArray("data")
                    // name, data and total_items are required, and a missing one throws and ends
                    // the loop.
                    val totalItems = sectionJsonObject.getString("total_items")
                    val perksItem = make(dataJsonArray,name,code,totalItems)
                    perksItem.id = sectionJsonObject.optString("id","")

                    perksMap.add(perksItem)
                }

            } catch (e : Exception) {
                Logger.logErrorMessage(e.message)

            }
            return perksMap
        }

        @Throws(JSONException::class)
        fun make(all: JSONArray, perkName : String = "All", perkCode : String = "",itemCount : String = "") : PerksItem {
            val dealItems = arrayListOf<DealItem>()
            for (i in 0 until all.length()) {
                val jsonObject = all.getJSONObject(i)
                // The !! turns a null factory result into an exception, which the section loop
                // catches like any JSON error.
                val deal: DealItem = DealItem.Factory.createFromJson(jsonObject)!!
                dealItems.add(deal)
            }
            return PerksItem(
                    perkName,
                    dealItems
                    ,perkCode
                    ,itemCount
            )
        }

        /**
         * Each URL becomes a placeholder deal with id "no_id" and only imageUrl set, grouped under
         * the name "Banners".
         */
        fun makeBanners(banners : ArrayList<String>) : PerksItem {
            val perksItem = PerksItem("Banners")
            val dealContent = arrayListOf<DealItem>()
            for (banner in banners) {
                val deal = DealItem("no_id")
                deal.imageUrl = banner
                dealContent.add(deal)
            }
            perksItem.dealContent =  dealContent
            return perksItem
        }
    }

}
