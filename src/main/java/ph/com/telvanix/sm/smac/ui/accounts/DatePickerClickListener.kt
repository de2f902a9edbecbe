/*
 * Opens a date-of-birth picker limited to dates from 1 January 1900 to the end of the year
 * eighteen years back, and hands the picked date to DatePickerDateSetListener.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import java.util.Calendar

/**
 * A [View.OnClickListener] that will show the date picker when the
 * text field for the Date of Birth is pressed.
 */
class DatePickerClickListener(val fragment: UpdateProfileFragment) : View.OnClickListener {
    override fun onClick(v: View?) {

        val calendar = Calendar.getInstance()
        // The dialog opens on today's month and day, eighteen years back.
        val minYear = calendar.get(Calendar.YEAR) - 18
        val minMonth = calendar.get(Calendar.MONTH)
        val minDay = calendar.get(Calendar.DAY_OF_MONTH)

        val listener = DatePickerDateSetListener(this)
        val dateDialog = DatePickerDialog(fragment.activity as Context, listener, minYear, minMonth, minDay)
        val minCal = Calendar.getInstance()
        val maxCal = Calendar.getInstance()
        // clear() resets every field, so minCal becomes 1 January 1900 at midnight.
        minCal.clear()
        maxCal.clear()

        minCal.set(Calendar.YEAR, 1900)
        maxCal.set(Calendar.YEAR, minYear)

        // After clearing, the largest month is December and its largest day is 31, so maxDate is
        // 31 December of that year. Later dates in that year still pass here and are caught by the
        // age check when a date is set.
        maxCal.set(Calendar.MONTH, maxCal.getActualMaximum(Calendar.MONTH))
        maxCal.set(Calendar.DAY_OF_MONTH, maxCal.getActualMaximum(Calendar.DAY_OF_MONTH))
        val datePicker = dateDialog.datePicker
        datePicker.minDate = minCal.timeInMillis
        datePicker.maxDate = maxCal.timeInMillis
        dateDialog.show()
    }
}
