/*
 * Parses province or city entries from a JSON array string into Province objects, whose toString
 * yields just the name so list widgets show it.
 */
package ph.com.telvanix.sm.smac.data

import org.json.JSONArray
import org.json.JSONObject

data class Province(val id: String, val name: String,
                    val code: String, var parentCode: String = "") {
    override fun toString(): String {
        return name
    }

    companion object {
        fun makeFromJson(json: JSONObject): Province {
            val id = json.getString("id")
            val name = json.getString("name")
            val code = json.optString("code", "")
            // An empty or missing province_code falls back to city_code, so parentCode is empty
            // only when both are absent.
            var pc = json.optString("province_code", "")
            if (pc == "") {
                pc = json.optString("city_code", "")
            }

            return Province(id, name, code, pc)
        }

        fun makeList(arrayString: String): ArrayList<Province> {
            val list = arrayListOf<Province>()
            // Malformed JSON or a non-object element throws JSONException.
            val jArray = JSONArray(arrayString)
            val len = jArray.length()
            for (n in 0 until len) {
                val json = jArray.getJSONObject(n)
                list.add(makeFromJson(json))
            }

            return list
        }
    }
}
