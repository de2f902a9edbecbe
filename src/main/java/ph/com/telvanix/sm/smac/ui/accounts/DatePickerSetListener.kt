/*
 * Handles a picked birth date by asking the fragment for the age, blocking under-18s with an
 * alert, and otherwise writing zero-padded month and day plus the year into the form and enabling
 * submit.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import ph.com.telvanix.sm.smac.R

internal class DatePickerSetListener(
    private val fragment: NewMemberProfileFragment
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months start at 0, and calculateAge receives that raw value.
        val calculatedAge = fragment.calculateAge(month, dayOfMonth, year)
        if (calculatedAge < 18) {
            fragment.alert("You must be 18 or above to register.")
            // The non-null assertion on view throws if the fragment has no view; the input fields
            // stay unchanged here.
            fragment.view!!.findViewById<TextView>(R.id.btn_submit)?.isEnabled = false
        } else {
            // Converts the month to 1-based before padding, so month 2 becomes "3" and then "03".
            var month = (month + 1).toString()
            if (month.length == 1) month = "0$month"
            fragment.view!!.findViewById<EditText>(R.id.month_input)?.setText(month)

            var day = dayOfMonth.toString()
            // Day 7 becomes "07", while day 12 stays as "12".
            if (day.length == 1) day = "0$day"
            fragment.view!!.findViewById<EditText>(R.id.day_of_month_input)?.setText(day)

            fragment.view!!.findViewById<EditText>(R.id.year_input)?.setText(year.toString())

            fragment.view!!.findViewById<TextView>(R.id.btn_submit)?.isEnabled = true
        }
    }
}
