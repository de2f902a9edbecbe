/*
 * Receives the picked birth date. If the fragment computes an age under 18, it shows an alert and
 * disables submit. Otherwise it writes the date into the month, day and year fields and enables
 * submit.
 */
package ph.com.telvanix.sm.smac.ui.accounts

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import ph.com.telvanix.sm.smac.R

/**
 * An implementation of the [DatePickerDialog.OnDateSetListener] that returns values to the [UpdateProfileFragment]
 *
 * @param clickListener the [DatePickerClickListener] whose fragment receives the values
 *
 */
class DatePickerDateSetListener(private val clickListener: DatePickerClickListener) :
        DatePickerDialog.OnDateSetListener {

    override fun onDateSet(picker: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val fragment = clickListener.fragment
        val age = fragment.calculateAge(month, dayOfMonth, year)
        if (age < 18) {
            fragment.alert("You must be 18 or above.")
            val submitButton: TextView? = fragment.requireView().findViewById(R.id.btn_submit)
            submitButton?.isEnabled = false
        } else {
            // DatePicker months are zero-based, so month 2 becomes "03". Single digits get a
            // leading zero, and days are padded the same way, so 5 becomes "05".
            var mval = (month + 1).toString()
            if (mval.length == 1) {
                mval = "0" + mval
            }
            // Each view lookup is nullable, so a missing field is skipped instead of throwing.
            val monthInput: EditText? = fragment.requireView().findViewById(R.id.month_input)
            monthInput?.setText(mval)

            var dval = dayOfMonth.toString()
            if (dval.length == 1) {
                dval = "0" + dval
            }
            val dayInput: EditText? = fragment.requireView().findViewById(R.id.day_of_month_input)
            dayInput?.setText(dval)

            val yearInput: EditText? = fragment.requireView().findViewById(R.id.year_input)
            yearInput?.setText(year.toString())

            val submitButton: TextView? = fragment.requireView().findViewById(R.id.btn_submit)
            submitButton?.isEnabled = true
        }
    }
}
