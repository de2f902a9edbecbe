/*
 * Builds a date entry widget in one of two layouts picked by the style argument: three editable
 * text fields for month, day and year, or month, day and year spinners. newInstance packs the
 * style and default values into the arguments, onCreate reads them back, onCreateView inflates the
 * layout and attaches listeners, and onActivityCreated fills in the defaults and, for the spinner
 * style, installs adapters backed by monthNames, dayList and yearList. The getters and setters
 * find views through requireView, so they can only be used once the view exists. Text edits and
 * spinner selections are passed to datePickerListener as DatePickerEvent objects.
 */
package ph.com.telvanix.sm.smac.ui.base

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import java.util.ArrayList

import ph.com.telvanix.sm.smac.R
import ph.com.telvanix.sm.smac.event.DatePickerEvent
import ph.com.telvanix.sm.smac.event.DatePickerListener

/**
 * Date input fragment.
 * Use the [DatePickerFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 * Supported input styles:
 * 1. [MONTH_DAY_YEAR_STYLE]: month, day and year text fields
 * 2. [MONTH_YEAR_STYLE]: month, day and year choice spinners
 */
class DatePickerFragment : BaseFragment() {

    /**
     * Receives a DatePickerEvent for every text change and for month or year spinner selections;
     * while it is null, those changes are dropped.
     */
    var datePickerListener: DatePickerListener? = null
    /**
     * Read only in onCreateView, where it is attached to the three text fields, so it must be
     * assigned before the view is created for it to take effect.
     */
    var dateFieldClick: View.OnClickListener? = null

    /**
     * Set from the arguments in onCreate, and checked by every accessor to choose between the
     * text-field and spinner branches.
     */
    private var style = MONTH_DAY_YEAR_STYLE
    /**
     * Read only when onCreateView builds the text-field layout, so toggleDateFieldTitles must be
     * called before the view is created.
     */
    private var willShowFieldTitles = false
    private var rootView: View? = null
    /**
     * Assigned in onActivityCreated, so reading the month in spinner style before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var monthNames: Array<String>
    /**
     * Zero-based index of the chosen month, updated by the month spinner listener and by getMonth;
     * the month drop-down uses it to decide which row is checked.
     */
    private var selectedMonthPos = 0
    /**
     * Shared with the year spinner adapter, so it is only ever cleared and refilled in place,
     * never replaced.
     */
    private val yearList = arrayListOf<String>()
    /**
     * Shared with the day spinner adapter and searched by setDayOfMonth, so it is only ever
     * cleared and refilled in place.
     */
    private val dayList = arrayListOf<String>()
    /**
     * Default month, day and year taken from the arguments; onActivityCreated copies them into the
     * text fields.
     */
    private var month = ""
    private var dayOfMonth = ""
    private var year = ""

    /**
     * Has an effect only on the text-field layout, and only for views created after this call.
     */
    fun toggleDateFieldTitles(status: Boolean = false) {
        willShowFieldTitles = status
    }

    fun setMonth(month: String) {
        // There is no spinner branch here, so in MONTH_YEAR_STYLE this changes nothing unless the
        // inflated layout happens to contain month_input.
        val monthInput = requireView().findViewById<EditText>(R.id.month_input)
        monthInput?.setText(month)
    }

    /**
     * asNumber applies only in spinner style; in text style the raw field text is returned
     * unchanged.
     */
    fun getMonth(asNumber: Boolean = true): String {
        return if (style == MONTH_DAY_YEAR_STYLE) {
            val monthInput = requireView().findViewById<EditText>(R.id.month_input)
            monthInput?.text?.toString()!!
        } else {
            val monthName = requireView().findViewById<Spinner>(R.id.month_choice).selectedItem.toString()
            // The month position is recomputed from the displayed name rather than taken from the
            // listener, so it also refreshes the drop-down check state.
            selectedMonthPos = monthNames.indexOf(monthName)
            if (asNumber) {
                val monthNum = selectedMonthPos + 1
                // Pads the month number to two digits: position 2 gives 3 and then "03", and
                // position 10 gives "11"; a name missing from monthNames gives index -1 and so
                // "00".
                if (monthNum < 10) "0$monthNum" else monthNum.toString()
            } else {
                monthName
            }
        }
    }

    fun setDayOfMonth(day: String) {
        if (style == MONTH_DAY_YEAR_STYLE) {
            val dayOfMonthInput = requireView().findViewById<EditText>(R.id.day_of_month_input)
            dayOfMonthInput?.setText(day)
        } else {
            // day of month entry type is spinner
            val foundPos = dayList.indexOf(day)
            // The day must match an entry in dayList exactly; if it does not, the current
            // selection is left as it is.
            if (foundPos >= 0) {
                requireView().findViewById<Spinner>(R.id.day_choice).setSelection(foundPos)
            }
        }
    }

    /**
     * Only the text-field style can be read back; in spinner style this returns null.
     */
    fun getDayOfMonth(): String? {
        if (style == MONTH_DAY_YEAR_STYLE) {
            val dayOfMonthInput = requireView().findViewById<EditText>(R.id.day_of_month_input)
            return dayOfMonthInput.text.toString()
        }
        return null
    }

    /**
     * In spinner style this does nothing, and the year can only be changed through the spinner.
     */
    fun setYear(year: String) {
        if (style == MONTH_DAY_YEAR_STYLE) {
            // year field is editable if date style is month, day, year
            val yearInput = requireView().findViewById<EditText>(R.id.year_input)
            yearInput?.setText(year)
        }
    }

    fun getYear(): String {
        return if (style == MONTH_DAY_YEAR_STYLE) {
            // get the value from the editable field
            requireView().findViewById<EditText>(R.id.year_input)?.text?.toString()!!
        } else {
            // get the value from the year choice spinner
            requireView().findViewById<Spinner>(R.id.year_choice)?.selectedItem?.toString()!!
        }
    }

    /**
     * The error is shown on the year field only, and is ignored in spinner style.
     */
    fun setError(errorMessage: String) {
        if (style == MONTH_DAY_YEAR_STYLE) {
            val yearInput = requireView().findViewById<EditText>(R.id.year_input)
            yearInput?.error = errorMessage
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the defaults stay as they are; Bundle.getString returns the fallback
        // "" both for a missing key and for a stored null, which is what newInstance stores for
        // any value it was not given.
        arguments?.let {
            style = it.getInt(PARAM_STYLE, MONTH_DAY_YEAR_STYLE)
            month = it.getString(PARAM_MONTH, "")
            dayOfMonth = it.getString(PARAM_DAY_OF_MONTH, "")
            year = it.getString(PARAM_YEAR, "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only style 0 gets the text-field layout; any other value, not just MONTH_YEAR_STYLE,
        // inflates the spinner layout.
        return if (style == MONTH_DAY_YEAR_STYLE) {
            rootView = inflater.inflate(R.layout.fragment_date_picker, container, false)
            // A single watcher serves all three fields, and the event carries the Editable and its
            // text, so which field changed can only be told from the Editable itself.
            val edittextChangeListener: TextWatcher = object: TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    datePickerListener?.onChange(DatePickerEvent(editable, editable?.toString()))
                }

                override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) { }

            }
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.day_of_month_input)
                ?.addTextChangedListener(edittextChangeListener)
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.month_input)
                ?.addTextChangedListener(edittextChangeListener)
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.year_input)
                ?.addTextChangedListener(edittextChangeListener)
            // dateFieldClick is read at this point, so a listener assigned later is never
            // attached.
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.day_of_month_input)
                ?.setOnClickListener(dateFieldClick)
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.month_input)
                ?.setOnClickListener(dateFieldClick)
            rootView?.findViewById<TextView>(com.mci.mysmac.sm.R.id.year_input)
                ?.setOnClickListener(dateFieldClick)
            // The titles are shown only if toggleDateFieldTitles(true) ran before this point;
            // otherwise they are GONE and take up no space.
            rootView?.findViewById<TextView>(R.id.monthTitle)?.visibility =
                if (willShowFieldTitles) View.VISIBLE else View.GONE
            rootView?.findViewById<TextView>(R.id.dayTitle)?.visibility =
                if (willShowFieldTitles) View.VISIBLE else View.GONE
            rootView?.findViewById<TextView>(R.id.yearTitle)?.visibility =
                if (willShowFieldTitles) View.VISIBLE else View.GONE

            rootView
        } else {
            rootView = inflater.inflate(R.layout.fragment_month_picker, container, false)
            // For MONTH_YEAR_STYLE, onActivityCreated later replaces this listener with one that
            // tags its events "year".
            val yearSelectedListener: AdapterView.OnItemSelectedListener
                    = object: AdapterView.OnItemSelectedListener{
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    datePickerListener?.onChange(DatePickerEvent(parent, parent?.adapter?.getItem(position)))
                }
                override fun onNothingSelected(parent: AdapterView<*>?) { }
            }
            rootView?.findViewById<Spinner>(com.mci.mysmac.sm.R.id.year_choice)
                ?.onItemSelectedListener = yearSelectedListener
            rootView
        }
    }

    /**
     * Refills dayList in place so the adapter installed in onActivityCreated sees the new items
     * after notifyDataSetChanged. The spinner is hidden when the list is empty and shown
     * otherwise. In text style the list is only stored.
     */
    fun setDayChoices(days: ArrayList<String>) {
        dayList.clear()
        dayList.addAll(days)
        if (style == MONTH_YEAR_STYLE) {
            val dayAdapt = requireView().findViewById<Spinner>(R.id.day_choice)?.adapter as? ArrayAdapter<*>
            dayAdapt?.notifyDataSetChanged()
            if (dayList.isEmpty()) {
                requireView().findViewById<Spinner>(R.id.day_choice).visibility = View.GONE
            } else {
                requireView().findViewById<Spinner>(R.id.day_choice).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Refills yearList in place, then notifies the year spinner adapter so it redraws; in text
     * style the list is only stored.
     */
    fun setYearChoices(newYearList: ArrayList<String>) {
        yearList.clear()
        yearList.addAll(newYearList)
        if (style == MONTH_YEAR_STYLE) {
            val yearAdapt = requireView().findViewById<Spinner>(R.id.year_choice)?.adapter as? ArrayAdapter<*>
            yearAdapt?.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Copies the default values into the text fields; the ?. skips any field the inflated
        // layout lacks.
        requireView().findViewById<EditText>(R.id.month_input)?.setText(month)
        requireView().findViewById<EditText>(R.id.day_of_month_input)?.setText(dayOfMonth)
        requireView().findViewById<EditText>(R.id.year_input)?.setText(year)

        // monthNames is loaded here, before the spinner adapters are built, because the month
        // adapter and getMonth both depend on it.
        monthNames = activity?.resources?.getStringArray(R.array.month_names)!!
        if (style == MONTH_YEAR_STYLE) {
            requireView().findViewById<Spinner>(R.id.month_choice)?.apply {
                // Every row is freshly inflated and convertView is ignored, so views are never
                // reused.
                adapter = object: ArrayAdapter<String>(activity,
                    android.R.layout.simple_list_item_1, monthNames) {
                    override fun getView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        val textview = layoutInflater.inflate(R.layout.list_item_textview, parent, false) as TextView
                        // Each row is stretched to the full width of its parent.
                        textview.width = parent.width
                        textview.text = getItem(position)
                        return textview
                    }

                    override fun getDropDownView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        val checkbox = layoutInflater.inflate(R.layout.list_item_checkedtextview, parent, false) as CheckedTextView
                        checkbox.text = getItem(position)
                        // Only the row at selectedMonthPos gets the checked state and the check
                        // mark drawable; all other rows are unchecked.
                        if (selectedMonthPos == position) {
                            checkbox.isChecked = true
                            checkbox.setCheckMarkDrawable(android.R.drawable.checkbox_on_background)
                        } else {
                            checkbox.isChecked = false
                        }

                        return checkbox
                    }
                }
            }
            requireView().findViewById<Spinner>(R.id.month_choice)?.onItemSelectedListener =
                object: AdapterView.OnItemSelectedListener{
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Keeps selectedMonthPos in step with the spinner so the next drop-down
                        // checks the right row; the event is tagged "month" and carries the month
                        // name.
                        selectedMonthPos = position
                        datePickerListener?.onChange(DatePickerEvent("month", parent.adapter?.getItem(position)))
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }

            // The day spinner shows dayList, which setDayChoices refills in place.
            requireView().findViewById<Spinner>(R.id.day_choice)?.adapter =
                ArrayAdapter<String>(activity!!, R.layout.list_item_textview, dayList)

            // populate the year selection
            requireView().findViewById<Spinner>(R.id.year_choice)?.apply {
                // Backed by yearList itself, so setYearChoices changes appear after
                // notifyDataSetChanged.
                adapter = object : ArrayAdapter<String>(
                    activity,
                    android.R.layout.simple_list_item_1,
                    yearList
                ) {
                    override fun getView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        // The closed spinner shows the same full-width row that the drop-down
                        // shows.
                        return getDropDownView(position, convertView, parent)
                    }

                    override fun getDropDownView(
                        position: Int,
                        convertView: View?,
                        parent: ViewGroup
                    ): View {
                        val textview = layoutInflater.inflate(
                            R.layout.list_item_textview,
                            parent,
                            false
                        ) as TextView
                        textview.width = parent.width
                        textview.text = getItem(position)
                        return textview
                    }
                }
            }

            requireView().findViewById<Spinner>(R.id.year_choice)?.onItemSelectedListener =
                object: AdapterView.OnItemSelectedListener{
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // The event is tagged "year" and carries the selected year string.
                        datePickerListener?.onChange(DatePickerEvent("year", parent.adapter?.getItem(position)))
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
        }
    }

    /**
     * performClick opens the month drop-down as if it were tapped; in text style this does
     * nothing.
     */
    fun openMonthList() {
        if (style == MONTH_YEAR_STYLE) {
            requireView().findViewById<Spinner>(R.id.month_choice)?.performClick()
        }
    }

    /**
     * Opens the year drop-down as if it were tapped; does nothing in text style.
     */
    fun openYearList() {
        if (style == MONTH_YEAR_STYLE) {
            requireView().findViewById<Spinner>(R.id.year_choice)?.performClick()
        }
    }

    companion object {
        /**
         * Style values read in onCreate; only 0 selects the text-field layout.
         */
        const val MONTH_DAY_YEAR_STYLE = 0
        const val MONTH_YEAR_STYLE = 1

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param style It can be 0 or 1. The style value determines the input type of
         * month, date and year.
         * @param month The default value of month
         * @param dayOfMonth The default value of day of month.
         * @param year The default value of year
         * @return A DatePickerFragment instance.
         */
        @JvmStatic
        fun newInstance(style: Int, month: String? = null, dayOfMonth: String? = null, year: String? = null) =
            DatePickerFragment().apply {
                // Null defaults are stored as nulls, and onCreate reads them back as "".
                arguments = Bundle().apply {
                    putInt(PARAM_STYLE, style)
                    putString(PARAM_MONTH, month)
                    putString(PARAM_DAY_OF_MONTH, dayOfMonth)
                    putString(PARAM_YEAR, year)
                }
            }
    }
}
