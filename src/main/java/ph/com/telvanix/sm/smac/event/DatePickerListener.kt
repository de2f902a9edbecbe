/*
 * Callback that receives a DatePickerEvent describing a date picker change.
 */
package ph.com.telvanix.sm.smac.event

interface DatePickerListener {
    fun onChange(datePickerEvent: DatePickerEvent)
}
