/*
 * Singleton holding a tag and an entry point that takes nullable error messages.
 */
package ph.com.telvanix.sm.smac.ui.util

object Logger {
    private const val TAG = "sm.smac.logger"

    fun logErrorMessage(message: String?) {
    }
}
