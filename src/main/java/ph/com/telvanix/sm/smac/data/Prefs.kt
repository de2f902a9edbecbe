/*
 * Opens the app's private (mode 0) SharedPreferences file once, when the object is first used.
 */
package ph.com.telvanix.sm.smac.data

import android.content.SharedPreferences

import ph.com.telvanix.sm.smac.MainApplication

object Prefs {
    private const val PREFS_FILENAME = "mysmac.prefs.v3"
    val prefs: SharedPreferences = MainApplication.applicationContext().getSharedPreferences(PREFS_FILENAME, 0)
}
