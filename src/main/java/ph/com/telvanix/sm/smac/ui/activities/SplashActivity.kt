package ph.com.telvanix.sm.smac.ui.activities

/**
 * These values match MainActivity's private request codes.
 */
private const val REQ_GRANT_LOCATION = 4298
private const val REQ_RESOLVE_API_EXCEPTION = 20507
