/*
 * Collects a date and a time through platform picker dialogs and stores them as one answer. Both
 * picks go into a single UTC calendar, and the answer is saved as a readable string plus epoch
 * seconds. `onViewCreated` restores the labels from any stored value and wires both fields to
 * their dialogs. Each dialog callback updates the calendar, sets its flag, refreshes its label and
 * calls `writeResult`, which subclasses override to decide when an answer is complete. Restoring a
 * stored value sets neither flag, so in a new instance both must be picked again before anything
 * is rewritten.
 */
package info.obvobex.formslib.wizard.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

open class DateTimeFragment : BaseFragment() {
    /**
     * Each flag records whether its picker has been confirmed in this instance; they are not saved
     * or restored.
     */
    private var dateSet = false
    private var timeSet = false
    /**
     * The one calendar that both pickers write into and `writeResult` reads from.
     */
    private val responseCalendar = Calendar.getInstance()
    protected val dateFormat: SimpleDateFormat
    protected val timeFormat: SimpleDateFormat

    /**
     * The formatters and the calendar share UTC, so picked fields format back unchanged: picking
     * 09:30 stores 09:30 UTC and shows "09:30 AM" in any device zone.
     */
    init {
        val locale = Locale.getDefault()
        val utcTimezone = TimeZone.getTimeZone("UTC")
        dateFormat = SimpleDateFormat("MMMM dd, yyyy", locale).apply {
            timeZone = utcTimezone
        }
        timeFormat = SimpleDateFormat("hh:mm aa", locale).apply {
            timeZone = utcTimezone
        }
        responseCalendar.timeZone = utcTimezone
    }

    override fun getItemViewId() = R.layout.fragment_page_date_time

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the title again, from `question.text` directly, so a null text shows as empty.
        val fragmentTitle: TextView = view.findViewById(android.R.id.title)
        fragmentTitle.run {
            text = question.text
            movementMethod = ScrollingMovementMethod()
        }
        // The stored value is epoch seconds. A non-numeric value is only logged, and the labels
        // keep their layout text.
        responseValue?.run {
            if (isNotEmpty()) {
                try
                {
                    // For example, "90" gives 90000 ms, shown as "12:01 AM", since the seconds are
                    // not displayed.
                    val timeInMillis = this.toLong() * 1000
                    requireView().findViewById<TextView>(R.id.txtDate).text = dateFormat.format(timeInMillis)
                    requireView().findViewById<TextView>(R.id.txtTime).text = timeFormat.format(timeInMillis)
                    responseCalendar.timeInMillis = timeInMillis
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
            }
        }
        requireView().findViewById<TextView>(R.id.txtDate).setOnClickListener { showDateDialog() }
        requireView().findViewById<TextView>(R.id.txtTime).setOnClickListener { showTimeDialog() }
    }

    /**
     * `month` is zero-based, matching both `Calendar` and `DatePickerDialog`.
     */
    private fun setDate(
        calendar: Calendar,
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        calendar[Calendar.YEAR] = year
        calendar[Calendar.MONTH] = month
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
    }

    private fun setTimeOfDay(calendar: Calendar, hourOfDay: Int, minute: Int) {
        calendar[Calendar.HOUR_OF_DAY] = hourOfDay
        calendar[Calendar.MINUTE] = minute
    }

    private fun showDateDialog() {
        // Until a date is picked, the dialog opens on today's date in the device's default zone.
        val calendarTmp = if (dateSet) responseCalendar else Calendar.getInstance()
        val year = calendarTmp[Calendar.YEAR]
        val month = calendarTmp[Calendar.MONTH]
        val dayOfMonth = calendarTmp[Calendar.DAY_OF_MONTH]

        val dialog = DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                setDate(
                    responseCalendar,
                    year,
                    month,
                    dayOfMonth
                )
                // The flag is set before `writeResult` so that its check sees this pick.
                dateSet = true
                requireView().findViewById<TextView>(R.id.txtDate).text =
                    dateFormat.format(responseCalendar.timeInMillis)
                writeResult(responseCalendar, dateSet, timeSet)
            },
            year,
            month,
            dayOfMonth
        )
        dialog.show()
    }


    private fun showTimeDialog() {
        val calendarTmp = if (timeSet) responseCalendar else Calendar.getInstance()
        val hour = calendarTmp[Calendar.HOUR_OF_DAY]
        val minute = calendarTmp[Calendar.MINUTE]

        // The trailing `false` selects a 12-hour picker, matching the "hh:mm aa" label format.
        val dialog = TimePickerDialog(
            requireContext(),
            { _, hour, minute ->
                setTimeOfDay(
                    responseCalendar,
                    hour,
                    minute
                )
                timeSet = true
                requireView().findViewById<TextView>(R.id.txtTime).text =
                    timeFormat.format(responseCalendar.timeInMillis)
                writeResult(responseCalendar, dateSet, timeSet)
            },
            hour,
            minute,
            false
        )
        dialog.show()
    }

    /**
     * Writes only once both parts are picked. Clearing seconds and milliseconds keeps the value on
     * a whole minute; a pick of 00:01 UTC on the epoch day stores "60". The display joins the date
     * and time with a bullet.
     */
    open fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (dateSet && timeSet) {
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val dateString =
                dateFormat.format(calendar.timeInMillis) + " • " + timeFormat.format(calendar.timeInMillis)
            val responseValue = "${calendar.timeInMillis / 1000}"
            setResponse(dateString, responseValue)
        }
    }

    companion object {
        fun create(key: String): DateTimeFragment {
            return DateTimeFragment().withKey(key)
        }

        fun create(question: QuestionDef): DateTimeFragment {
            return DateTimeFragment().forQuestion(question)
        }
    }
}
