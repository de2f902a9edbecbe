package ph.com.telvanix.sm.smac.ui.perks

import java.text.SimpleDateFormat
import java.util.Locale

private const val TAG = "AllDealsFragment"

/**
 * Locale.US keeps month abbreviations in English whatever the device locale.
 */
private val END_DATE_FORMATTER = SimpleDateFormat("MMM dd", Locale.US)
