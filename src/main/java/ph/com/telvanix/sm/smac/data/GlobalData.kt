/*
 * Keys here serve both as in-memory map keys and as SharedPreferences keys in Prefs.prefs.
 * GlobalData keeps a HashMap cache in front of Prefs.prefs: addData writes to both, getData reads
 * the cache and falls back to the stored string, and removeData clears both. Prefs stores only
 * toString text, so after the cache is empty, values come back as String rather than their
 * original type. Prefs.prefs must be usable before any of these methods runs.
 */
package ph.com.telvanix.sm.smac.data

const val BRAND_LIST_KEY = "brandListKey"
const val MALL_LIST_KEY = "mallListKey"
const val CURRENT_TC_VERSION = "tc_version"

const val CURRENT_LOCATIONS = "current_locations"
const val SELECTED_LOCATION_FILTER = "selectedLocationFilter"

const val CATEGORY_LIST_KEY = "categoryListKey"
const val SELECTED_CATEGORY_FILTER = "selectedCategoryFilter"

const val SELECTED_BRAND_FILTER = "selectedBrandFilter"
const val CURRENT_LATITUDE ="current_latitude"
const val CURRENT_LONGITUDE ="current_longitude"

const val FILTER_BY_POST_BODY = "filter_by_post_body"
const val SORT_BY_POST_BODY = "sort_by_post_body"

const val REG_VER_NAME = "regvername"

const val TERMS_AND_CONDITIONS = "loaded_tc"
const val PRIVACY_POLICY = "loaded_pp"
const val LOADED_CARD_KEY = "loaded_card_key"
const val LOADED_CARDS_KEY = "loaded_cards_key"
const val LOGGED_IN_USER_KEY = "users_logged_in"
const val LOADED_MEMBER_DETAILS_JSON = "LOADED_MEMBER_DETAILS_JSON"

const val LOADED_LOGIN_JSON_STRING = "loaded_login_json_string"
const val CURRENT_FB_USER_EMAIL = "current_fb_user_email"
const val UNREAD_NOTIFICATION = "unread_notification"

const val WHATS_NEW_SECTION = "whats_new"
const val EXCLUSIVE_PROMO = "exclusive_promo"

const val FCM_TOKEN_KEY = "fcm_token_key"

const val PREVIOUS_INAPP_NOTIF = "previous_inapp_notif"
const val NSCONS_CHANNEL = "nscons_channel"
const val USER_CONS = "user_cons"

const val ACC_JSON = "acc_json"

object GlobalData {
    var useGenderCaching = true
    private val dataMap: HashMap<String, Any?> = HashMap()
    fun addData(key: String, data: Any?) {
        dataMap[key] = data
        // Only data's text form is persisted; a null data removes the stored entry, as putString
        // with null does in SharedPreferences.
        Prefs.prefs.edit().putString(key, data?.toString()).apply()
    }

    fun getData(key: String): Any? {
        var data = dataMap[key]
        if (data == null) {
            // Fall back to the persisted value and cache it
            data = Prefs.prefs.getString(key, null)
            // A miss on both sides still stores null under key, so dataMap.containsKey(key)
            // becomes true afterwards.
            dataMap[key] = data
        }
        return data
    }

    fun removeData(key: String): Any? {
        Prefs.prefs.edit().remove(key).apply()
        return dataMap.remove(key)
    }

    fun hasData(key: String): Boolean {
        // Both sources must hold the key; a value only persisted in prefs reports false until
        // getData or addData has put it in the map.
        val hasDataInCache = dataMap.containsKey(key)
        val hasDataInPrefs = Prefs.prefs.contains(key)
        return hasDataInCache && hasDataInPrefs
    }
}
