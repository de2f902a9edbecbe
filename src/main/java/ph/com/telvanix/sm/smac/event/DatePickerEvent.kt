/*
 * Carries a date picker change: its source and new value, both nullable.
 */
package ph.com.telvanix.sm.smac.event

class DatePickerEvent (val source: Any?, val newValue: Any?) {}
