/*
 * A mall whose id and code are fixed while its display and coordinate fields stay mutable;
 * toString returns the name so list widgets show it.
 */
package ph.com.telvanix.sm.smac.data

import org.json.JSONObject

data class Mall(val id: String, val code: String, var name: String = "", var logo: String = "", var lat: String = "", var lon: String = "") {
    companion object {
        /**
         * Any missing key makes getString throw JSONException; latitude and longitude are kept as
         * strings.
         */
        fun createFromJson(mall: JSONObject) : Mall {
            val id = mall.getString("id")
            val code = mall.getString("code")
            val name = mall.getString("name")
            val logo = mall.getString("logo")
            val lat = mall.getString("latitude")
            val lon = mall.getString("longitude")

            return Mall(id = id, code = code, name = name, logo = logo,
                    lat = lat, lon = lon)
        }
    }

    override fun toString(): String {
        return name
    }
}
