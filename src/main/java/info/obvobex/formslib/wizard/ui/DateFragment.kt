/*
 * Narrows the date-and-time page to a date-only answer. The time field is hidden, and a response
 * is written as soon as a date is picked, with the time of day cleared to midnight in the parent's
 * UTC calendar.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import java.util.Calendar

class DateFragment : DateTimeFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `requireView()` here is the same view passed in, since the parent has already set it up.
        this.requireView().findViewById<TextView>(R.id.txtTime).visibility = View.GONE
    }

    /**
     * Ignores `timeSet`: one date pick is enough. Clearing the time fields on the UTC calendar
     * makes the stored value a whole number of days, always a multiple of 86400 seconds.
     */
    override fun writeResult(calendar: Calendar, dateSet: Boolean, timeSet: Boolean) {
        if (dateSet) {
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val dateString = dateFormat.format(calendar.timeInMillis)
            // Stored as epoch seconds, using integer division of the milliseconds.
            val responseValue = "${calendar.timeInMillis / 1000}"
            setResponse(dateString, responseValue)
        }
    }

    companion object {
        fun create(key: String): DateFragment {
            return DateFragment().withKey(key)
        }

        fun create(question: QuestionDef): DateFragment {
            return DateFragment().forQuestion(question)
        }
    }
}
