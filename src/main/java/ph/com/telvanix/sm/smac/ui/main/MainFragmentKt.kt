/*
 * Declares a private log tag and a shared US-locale "MMM dd" date formatter.
 */
package ph.com.telvanix.sm.smac.ui.main

import java.text.SimpleDateFormat
import java.util.Locale

private const val TAG: String = "MainFragment"

internal val END_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)
