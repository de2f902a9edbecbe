package ph.com.telvanix.sm.smac.ui.activities

import android.webkit.CookieManager

import ph.com.telvanix.sm.smac.AppModuleLoader
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.smac.core.AppController

/**
 * Sign-out reset that clears the module loader, the logged-in account, cached login, member and
 * card data, and WebView cookies.
 */
fun clearSession() {
    AppModuleLoader.reset()
    AppController.getAccountManager().loggedInAccount = null
    GlobalData.removeData("users_logged_in")
    GlobalData.removeData("loaded_login_json_string")
    GlobalData.removeData("LOADED_MEMBER_DETAILS_JSON")
    GlobalData.removeData("acc_json")
    GlobalData.removeData("loaded_card_key")
    GlobalData.removeData("loaded_cards_key")

    // A RuntimeException from CookieManager is ignored so cookie clearing cannot break sign-out.
    try {
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)
        cookieManager.flush()
    } catch (e: RuntimeException) { }
}

private const val REQ_GRANT_LOCATION = 4298
private const val REQ_RESOLVE_API_EXCEPTION = 20507
