package ph.com.telvanix.sm.smac.data

/**
 * Data class for a notification
 */
data class Notification(val title: String, val message: String, var bitmap: String? = null,
                        var dateTime: Long? = System.currentTimeMillis(), var deepLink: String? = "") {
}
