package ph.com.telvanix.sm.smac.ui.signin

/**
 * Request code checked on the returned result of the Google sign-in activity.
 */
private const val REQ_GOOGLE_SIGN_IN = 51
/**
 * The argument key is "email" even though the constant says username.
 */
private const val ARG_USERNAME = "email"
private const val ARG_PASSWORD = "password"
