/*
 * Position 0 is the send-all row, positions 1 to responses.size are stored answers, and the rest
 * are pending photos. Each list index is therefore shifted by one, and photo indexes also by the
 * response count. The two lists and the send flag are held here and change only through setItems
 * and setSendEnabled, each of which redraws every row.
 */
package info.obvobex.surveyapp.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.models.PictureResponseLocator
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.db.FormResponseEntity

import java.text.DateFormat
import java.util.Date

/**
 * Rows of the history tab: a "send all" button, then the stored answers waiting to be sent, then
 * the photos waiting to be sent. With nothing waiting there are no rows at all.
 */
class CompletedSurveyAdapter(private val context: Context, private val listener: InteractionListener) :
    RecyclerView.Adapter<CompletedSurveyAdapter.ViewHolder>() {

    interface InteractionListener {
        fun onSendAllPendingClicked()
    }

    private val responses: MutableList<FormResponseEntity> = mutableListOf()
    private val pictureLocators: MutableList<PictureResponseLocator> = mutableListOf()
    /**
     * Read when row 0 is bound. setSendEnabled rebinds every row so the button picks up the
     * change.
     */
    private var sendEnabled = true

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        /**
         * View type 0 is only position 0, the send row. All other rows share one layout.
         */
        val layout = if (viewType == 0) R.layout.completed_survey_send_item else R.layout.completed_survey_item
        return ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        if (position == 0) {
            val button = view.findViewById<Button>(R.id.btnSendAll)
            button.isEnabled = sendEnabled
            button.setOnClickListener { listener.onSendAllPendingClicked() }
        } else if (position <= responses.size) {
            val response = responses[position - 1]
            view.findViewById<TextView>(R.id.txtResponseName).text = response.name
            view.findViewById<TextView>(R.id.txtResponseDetail).text =
                DateFormat.getDateTimeInstance().format(Date(response.timestamp))
        } else {
            val locator = pictureLocators[position - 1 - responses.size]
            view.findViewById<TextView>(R.id.txtResponseName).text = locator.name
            view.findViewById<TextView>(R.id.txtResponseDetail).text = context.getString(R.string.pending_picture)
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) 0 else 1

    override fun getItemCount() =
        if (responses.isEmpty() && pictureLocators.isEmpty()) 0 else 1 + responses.size + pictureLocators.size

    fun setItems(responses: List<FormResponseEntity>, pictureLocators: List<PictureResponseLocator>) {
        // The elements are copied into the adapter's own lists, so adding to or removing from the
        // caller's lists afterwards does not change the adapter.
        this.responses.clear()
        this.responses.addAll(responses)
        this.pictureLocators.clear()
        this.pictureLocators.addAll(pictureLocators)
        notifyDataSetChanged()
    }

    fun setSendEnabled(enabled: Boolean) {
        sendEnabled = enabled
        notifyDataSetChanged()
    }
}
