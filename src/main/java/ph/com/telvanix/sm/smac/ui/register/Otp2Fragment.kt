/*
 * Runs a registration check step: the user enters a birthday and a card expiry month and year, and
 * these are compared with the member record from MainApplication before control moves on. Two
 * child DatePickerFragment instances supply the values, datePicker1 for the birthday and
 * datePicker2 for the expiry. Their listeners set isMemberBdaySet and isMemberCardExpirySet, and
 * the continue button is enabled only when both are true. A DatePickerDialog can also fill
 * datePicker1. All wiring happens in onActivityCreated, and the expiry listener is attached one
 * second later, after isInitialize is already true.
 */
package ph.com.telvanix.sm.smac.ui.register

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Calendar
import ph.com.telvanix.sm.smac.MainApplication
import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.data.GlobalData
import ph.com.telvanix.sm.smac.event.DatePickerEvent
import ph.com.telvanix.sm.smac.event.DatePickerListener
import ph.com.telvanix.sm.smac.ui.base.DatePickerFragment
import ph.com.telvanix.sm.smac.ui.register.data.MemberDetails

class Otp2Fragment : OtpFragment() {
    private lateinit var datePicker1: DatePickerFragment
    private lateinit var datePicker2: DatePickerFragment
    /**
     * Set true near the end of onActivityCreated, and expireListener ignores every change while it
     * is false.
     */
    private var isInitialize = false

    /**
     * Only the two listeners change these flags, and each listener sets the continue button's
     * enabled state to the AND of both flags.
     */
    private var isMemberBdaySet = false
    private var isMemberCardExpirySet = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_otp2, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val birthdayListener = object : DatePickerListener {
            override fun onChange(event: DatePickerEvent) {
                // With every part empty the string is just "--" (2 characters), while a full value
                // such as 05-07-1990 has 10, so the length test below separates the two.
                val bday = datePicker1.getMonth() + "-" + datePicker1.getDayOfMonth() + "-" + datePicker1.getYear()
                setErrorMessageAndDefaultDrawable(null,
                    requireView().findViewById<TextView>(R.id.birthday_error))

                isMemberBdaySet = (bday.length >= 8)

                requireView().findViewById<TextView>(R.id.btn_continue)?.apply {
                    isEnabled = isMemberBdaySet && isMemberCardExpirySet
                }
            }
        }

        val expireListener = object : DatePickerListener {
            override fun onChange(event: DatePickerEvent) {
                if (isInitialize) {
                    val mm: String = datePicker2.getMonth(false)
                    val yyyy = datePicker2.getYear()
                    // A source that is not a String becomes null and matches neither branch, so
                    // only the flag and the button are recomputed.
                    val source = event.source as? String

                    if ("month".equals(source, ignoreCase = true)) {
                        requireView().findViewById<EditText>(R.id.card_valid_month_display)?.apply {
                            setText(mm)
                        }
                    }

                    if ("year".equals(source, ignoreCase = true)) {
                        requireView().findViewById<EditText>(R.id.card_valid_year_display)?.apply {
                            setText(yyyy)
                        }
                    }

                    val monthContent = requireView().findViewById<EditText>(R.id.card_valid_month_display)?.text
                    val yearContent = requireView().findViewById<EditText>(R.id.card_valid_year_display)?.text

                    // The flag follows the two EditText contents rather than the picker values, so
                    // it is true only once both the month field and the year field hold text.
                    isMemberCardExpirySet = (monthContent != null && monthContent.isNotEmpty()) &&
                            (yearContent != null && yearContent.isNotEmpty())

                    setErrorMessageAndDefaultDrawable(null,
                        requireView().findViewById<TextView>(R.id.expire_error))

                    requireView().findViewById<TextView>(R.id.btn_continue)?.apply {
                        isEnabled = isMemberBdaySet && isMemberCardExpirySet
                    }
                }
            }
        }

        // datePicker1 gets its listener at once, while datePicker2 gets expireListener only from
        // the delayed runnable at the end of this method.
        datePicker1 = DatePickerFragment.newInstance(0)
        datePicker2 = DatePickerFragment.newInstance(1)
        datePicker1.datePickerListener = birthdayListener
        // Tapping the date field in datePicker1 forwards to the calendar icon, so both open the
        // same DatePickerDialog.
        datePicker1.dateFieldClick = object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<ImageView>(R.id.pick_date_time).performClick()
            }
        }
        datePicker1.toggleDateFieldTitles(true)
        datePicker2.toggleDateFieldTitles(true)
        replaceFragment(R.id.date_picker_fragment_container, datePicker1)
        replaceFragment(R.id.date_picker_fragment_container_2, datePicker2)

        requireView().findViewById<TextView>(R.id.btn_continue)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The return comes before the error texts are cleared, so without connectivity
                    // nothing is validated and earlier errors stay on screen.
                    if (!hasInternetConnectivity()) {
                        onInternetProblem()
                        return
                    }

                    setErrorMessageAndDefaultDrawable(null,
                        requireView().findViewById<TextView>(R.id.birthday_error))
                    setErrorMessageAndDefaultDrawable(null,
                        requireView().findViewById<TextView>(R.id.expire_error))

                    // For flow values BS or BA the entered dates are not checked. A system_error
                    // panel shows a fixed message, and its try-again button only hides the panel
                    // again.
                    if (flow.equals("BS", ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.error_message)?.run {
                            text = "We are experiencing problems with your card. Please call the hotline for more information. Telco charges may apply."
                        }

                        requireView().findViewById<View>(R.id.system_error)?.run { visibility = View.VISIBLE }

                        requireView().findViewById<TextView>(R.id.try_again_button)?.apply {
                            setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    requireView().findViewById<View>(R.id.system_error).visibility = View.GONE
                                }
                            })
                        }
                    } else if (flow.equals("BA", ignoreCase = true)) {
                        requireView().findViewById<TextView>(R.id.error_message)?.run {
                            text = "Please activate your card to proceed. Text SMAC<space>ACT<space>16-digit card number and send to 2966."
                        }

                        requireView().findViewById<View>(R.id.system_error)?.run { visibility = View.VISIBLE }

                        requireView().findViewById<TextView>(R.id.try_again_button)?.apply {
                            setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    requireView().findViewById<View>(R.id.system_error).visibility = View.GONE
                                }
                            })
                        }
                    } else {
                        // Month and day are padded to two digits, so month 5, day 7 and year 1990
                        // give 05-07-1990, the form compared with memberDetails.bday.
                        var bday = datePicker1.getMonth()
                        if (bday.length == 1) {
                            bday = "0".plus(datePicker1.getMonth())
                        }
                        val bdayDay = datePicker1.getDayOfMonth()
                        val bdayDayVal = if (bdayDay != null && bdayDay.length == 1) {
                            "0".plus(datePicker1.getDayOfMonth())
                        } else {
                            datePicker1.getDayOfMonth()
                        }

                        bday = "$bday-$bdayDayVal-${datePicker1.getYear()}"

                        // The expiry is built as month-year, such as 08-2027 when the picker
                        // returns those strings.
                        val month = datePicker2.getMonth()
                        val year = datePicker2.getYear()
                        val cardExpDate = "$month-$year"

                        // The cast throws if the stored result is not a MemberDetails.
                        val memberDetails = MainApplication.getImportantApiResult() as MemberDetails
                        // cardExpiry is split on dashes and only the first and third parts are
                        // kept, so 08-31-2027 becomes 08-2027. It needs at least three parts, or
                        // dateDisplay[2] throws.
                        val dateDisplay = memberDetails.cardExpiry.split('-')
                        val newMonth = dateDisplay[0]
                        val newYear = dateDisplay[2]
                        val cardExpDateFromApi = "$newMonth-$newYear"
                        val cardExpDateFromMember = memberDetails.bday
                        // Only when both strings match exactly does control pass to the listener
                        // with flow. Otherwise each mismatched field gets its own error text from
                        // GlobalData, and the text is null when the entry is absent or not a
                        // String.
                        if (bday.contentEquals(cardExpDateFromMember) && cardExpDate.contentEquals(cardExpDateFromApi)) {
                            onFragmentInteractionListener?.onFragmentInteraction(this@Otp2Fragment, flow)
                        } else {
                            if (!bday.contentEquals(cardExpDateFromMember)) {
                                setErrorMessageAndDefaultDrawable(GlobalData.getData("SMACAPI-0046") as? String, requireView().findViewById<TextView>(R.id.birthday_error))
                            }
                            if (!cardExpDate.contentEquals(cardExpDateFromApi)) {
                                setErrorMessageAndDefaultDrawable(GlobalData.getData("SMACAPI-1005") as? String, requireView().findViewById<TextView>(R.id.expire_error))
                            }
                        }
                    }
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.pick_date_time)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Default to today's date 18 years back

                    val c = Calendar.getInstance()
                    // The dialog opens on today's month and day, in the year 18 years before the
                    // current one.
                    val max18 = (c[Calendar.YEAR] - 18)
                    val year = max18
                    val month = c[Calendar.MONTH]
                    val day = c[Calendar.DAY_OF_MONTH]

                    // Create the date picker dialog
                    val dialog = DatePickerDialog(requireActivity(),
                        object : DatePickerDialog.OnDateSetListener {
                            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                                // monthOfYear is zero-based, so 0 becomes 01 and 11 becomes 12.
                                // Days below 10 are padded the same way, such as 9 to 09.
                                var monthVal = (monthOfYear + 1).toString()
                                if (monthVal.length == 1) {
                                    monthVal = "0$monthVal"
                                }
                                datePicker1.setMonth(monthVal)

                                var dayVal = dayOfMonth.toString()
                                if (dayVal.length == 1) {
                                    dayVal = "0$dayVal"
                                }
                                datePicker1.setDayOfMonth(dayVal)
                                datePicker1.setYear(year.toString())
                            }
                        },
                        year, month, day)

                    // After clear(), setting only the year leaves January 1 at midnight, so min is
                    // the start of 1900. max is December 31 of the year 18 years back.
                    val min = Calendar.getInstance()
                    val max = Calendar.getInstance()
                    min.clear()
                    max.clear()

                    // min date is 1900
                    min.set(Calendar.YEAR, 1900)

                    // max date is December 31 18 years back
                    max.set((c[Calendar.YEAR] - 18), Calendar.DECEMBER, 31)

                    // Both bounds are milliseconds since the epoch and limit which dates the
                    // dialog lets the user pick.
                    dialog.datePicker.minDate = min.getTimeInMillis()
                    dialog.datePicker.maxDate = max.getTimeInMillis()

                    dialog.show()
                }
            })
        }

        requireView().findViewById<TextView>(R.id.try_otherway_button)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    showHotline()
                }
            })
        }

        // Year choices for the card expiry picker
        val startYear = 2019
        // The range is inclusive and gives 15 year strings in ascending order.
        val endYear = 2033
        val years = ArrayList<String>()
        for (i in startYear..endYear) {
            years.add(i.toString())
        }
        datePicker2.setYearChoices(years)

        // Tapping either expiry field opens the matching list in datePicker2. The choice comes
        // back through expireListener, and the event source decides which field is filled.
        requireView().findViewById<EditText>(R.id.card_valid_month_display)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    datePicker2.openMonthList()
                }
            })
        }

        requireView().findViewById<EditText>(R.id.card_valid_year_display)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    datePicker2.openYearList()
                }
            })
        }

        // This is set before the listener is attached, so the first change that expireListener
        // receives is already processed, not ignored.
        isInitialize = true

        // Attach the expiry listener after a delay
        Handler().postDelayed(object : Runnable {
            override fun run() {
                datePicker2.datePickerListener = expireListener
            }
        }, 1000)
    }

    /**
     * Shows CallHotlineFragment as a dialog owned by childFragmentManager under the tag
     * callhotline.
     */
    private fun showHotline() {
        CallHotlineFragment().show(childFragmentManager, "callhotline")
    }

    /**
     * Replaces whatever child fragment sits in containerId with the given one. commit() schedules
     * the transaction and does not run it at once.
     */
    private fun replaceFragment(containerId: Int, fragment: Fragment) {
        childFragmentManager
            .beginTransaction()
            .replace(containerId, fragment)
            .commit()
    }

    companion object {
        @JvmStatic
        fun newInstance() = Otp2Fragment()
    }
}
