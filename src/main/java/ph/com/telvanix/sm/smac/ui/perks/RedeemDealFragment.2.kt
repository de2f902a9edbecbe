package ph.com.telvanix.sm.smac.ui.perks

/**
 * Key for the deal item in this fragment's arguments.
 */
private const val ARG_DEAL_ITEM = "Deal Item"
