/*
 * Time-only variant of the date-time picker page: the date field is hidden, and a response is
 * written only when a time was picked, ignoring the date part.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

import java.util.Calendar

class TimeOfDayFragment : DateTimeFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtDate).visibility = View.GONE
    }

    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (timeSet) {
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            // Seconds and milliseconds are zeroed first, so the stored count is a multiple of 60.
            // For example, 90,060,000 ms gives 90,060 s, and 90,060 % 86,400 = 3,660.
            val formattedTime = timeFormat.format(calendar.timeInMillis)
            // Stored value is the number of seconds within the day
            setResponse(formattedTime, (calendar.timeInMillis / 1000 % 86400).toString())
        }
    }

    companion object {
        fun create(key: String) = withKey(TimeOfDayFragment(), key)

        fun create(question: QuestionDef) = forQuestion(TimeOfDayFragment(), question)
    }
}
