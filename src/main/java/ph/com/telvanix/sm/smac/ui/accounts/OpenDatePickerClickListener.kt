/*
 * Opens a date picker preset to 18 years before today and limits it to dates from the start of
 * 1900 to the end of that year. The chosen date goes to DatePickerSetListener, which performs the
 * exact age check.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.DatePickerDialog
import android.view.View
import java.util.Calendar

internal class OpenDatePickerClickListener(
    private val fragment: NewMemberProfileFragment
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val now = Calendar.getInstance()

        // If the current year is Y, the dialog opens on today's month and day in year Y minus 18.
        val startYear = now.get(Calendar.YEAR) - 18
        val month = now.get(Calendar.MONTH)
        val day = now.get(Calendar.DAY_OF_MONTH)

        val mDialog = DatePickerDialog(
            fragment.activity,
            DatePickerSetListener(fragment),
            startYear,
            month,
            day
        )

        val min = Calendar.getInstance()
        val max = Calendar.getInstance()

        // Clearing removes the current time fields, so min is the first instant of 1900 rather
        // than today's time in that year.
        min.clear()
        max.clear()

        min.set(Calendar.YEAR, 1900)

        // Latest selectable date is the last day of the year 18 years ago
        max.set(Calendar.YEAR, startYear)
        // The month is set before the day so that the day maximum is measured for December, giving
        // 31.
        max.set(Calendar.MONTH, max.getActualMaximum(Calendar.MONTH))
        max.set(Calendar.DAY_OF_MONTH, max.getActualMaximum(Calendar.DAY_OF_MONTH))

        mDialog.datePicker.minDate = min.timeInMillis
        // Dates later in that year than today's month and day can still be picked, and the
        // listener's age check rejects them.
        mDialog.datePicker.maxDate = max.timeInMillis

        mDialog.show()
    }
}
