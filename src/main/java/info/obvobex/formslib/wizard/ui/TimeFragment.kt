/*
 * Shows one point in time as a form answer. A stored response holding epoch milliseconds is
 * formatted and shown; when there is none, or it does not parse, the current time is captured
 * after a one-second progress display and saved as the response. The capture is posted to a
 * Handler from onViewCreated and cancelled in onDestroyView, so it runs only while the view
 * exists. Separately, onResume and onPause measure how long the page stayed resumed and log it.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TimeFragment : BaseFragment() {
    override fun getItemViewId() = R.layout.fragment_page_time

    /**
     * endTime, initTime and timer hold the last resumed span in milliseconds. timer is overwritten
     * on each pause rather than summed, and it is only logged.
     */
    private var endTime: Long = 0
    private var initTime: Long = 0
    private var timer: Long = 0
    private val handler = Handler()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val txtTitle = view.findViewById<TextView>(android.R.id.title)
        txtTitle.text = title
        txtTitle.movementMethod = ScrollingMovementMethod()

        // Uses a twelve-hour clock with an AM/PM marker and shows the month as an abbreviated name
        // in the device locale.
        val sdf = SimpleDateFormat("yyyy MMM dd, hh:mm aa", Locale.getDefault())

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

        var loadedResponse = false
        val response = responseValue
        if (!TextUtils.isEmpty(response)) {
            try {
                // The response holds epoch milliseconds as text. A non-numeric value such as "abc"
                // throws, leaves loadedResponse false and falls through to a fresh capture.
                val timeMill = java.lang.Long.parseLong(response!!)
                requireView().findViewById<TextView>(R.id.txtTime).text = sdf.format(Date(timeMill))
                loadedResponse = true
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }

        if (!loadedResponse) {
            // No stored time yet: record the current time after a short progress display
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txtTime).text = ""
            handler.postDelayed({
                val currentTime = System.currentTimeMillis()
                val formattedTime = sdf.format(Date(currentTime))
                this@TimeFragment.requireActivity().runOnUiThread {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.txtTime).text = formattedTime
                }
                // The response pairs the display text with the raw millisecond count, which the
                // stored-value branch above parses back the next time the view is created.
                setResponse(formattedTime, currentTime.toString())
            }, PROGRESS_TIME)
        }
    }

    override fun onDestroyView() {
        // The pending capture reads this view, so it goes with it; a new view posts it again.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        initTime = System.currentTimeMillis()
        Log.d("TIMER", "onResume: $initTime")
    }

    override fun onPause() {
        super.onPause()

        endTime = System.currentTimeMillis()
        timer = endTime-initTime
        Log.d("TIMER", "onPause: $endTime - duration: $timer")
    }

    companion object {
        private const val PROGRESS_TIME = 1000L

        fun create(key: String) = withKey(TimeFragment(), key)

        fun create(question: QuestionDef) = forQuestion(TimeFragment(), question)
    }
}
