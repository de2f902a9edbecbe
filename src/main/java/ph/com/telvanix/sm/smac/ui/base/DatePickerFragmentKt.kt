/*
 * Argument keys shared by newInstance and onCreate for the fragment defaults.
 */
@file:JvmName("DatePickerFragmentKt")

package ph.com.telvanix.sm.smac.ui.base

// fragment argument keys
internal const val PARAM_STYLE = "style"
internal const val PARAM_MONTH = "month"
internal const val PARAM_DAY_OF_MONTH = "day_of_month"
internal const val PARAM_YEAR = "year"
