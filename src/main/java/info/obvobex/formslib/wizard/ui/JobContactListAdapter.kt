/*
 * Builds the rows of a sectioned RecyclerView list of external job contacts. prepareItemList
 * filters the shared jobContactList by the current text, sorts it by start time and then end time,
 * and inserts a header row whenever the section title changes. filteredList holds those rows; init
 * fills it with no filter text. filter stores the text and calls updateList, which diffs the old
 * and new rows with DiffUtil before swapping them in. View type 0 marks headers and 1 marks
 * contacts, so getItemViewType, onCreateViewHolder and onBindViewHolder must agree on that
 * mapping.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact

import org.joda.time.LocalDate

/* Recyclerview adapter for External Job Contact List */
internal class JobContactListAdapter(
    private val context: Context,
    private val jobContactList: ArrayList<ExternalJobContact>,
    private val onJobClicked: ((ExternalJobContact) -> Unit)? = null
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Last text passed to filter, reused by updateList to rebuild the rows.
     */
    private var currentFilterText = ""
    /**
     * Rows currently shown, with headers and contacts mixed in display order; RecyclerView
     * positions index straight into this list.
     */
    private val filteredList = mutableListOf<Item>()

    init {
        filteredList.addAll(prepareItemList())
    }

    private fun prepareItemList(filterText: String = ""): List<Item> {
        val items: MutableList<Item> = mutableListOf()

        // Start of the current local day in epoch milliseconds; a contact counts as today or later
        // when its startDateTime is at or after this value.
        val todayAtMidnight = LocalDate().toDate().time

        var previousHeader = ""
        var itemsOnOrAfterToday = false
        // Sorting by ascending start time puts every past contact before every contact at or after
        // midnight, so each section title appears once. Example: starts of yesterday, today 09:00
        // and tomorrow give the past-jobs header, yesterday, the today header, 09:00, tomorrow.
        jobContactList.filter { it.doesAnyFieldMatch(filterText) }
            .sortedWith(
                compareBy(
                    { it.startDateTime },
                    { it.endDateTime })
            )
            .forEach { contact ->
                val (newHeader, itemIsOnOrAfterToday) = generateHeaderTitle(
                    contact.startDateTime,
                    todayAtMidnight,
                    itemsOnOrAfterToday
                )
                // A header is added only when its title differs from the last one added, so
                // consecutive contacts in one section share a single header.
                if (newHeader != previousHeader) {
                    if (itemIsOnOrAfterToday) {
                        itemsOnOrAfterToday = true
                    }
                    items.add(Item.HeaderItem(newHeader))
                    previousHeader = newHeader
                }
                items.add(Item.JobContactItem(contact))
            }
        return items
    }

    private fun updateList() {
        val newList = prepareItemList(currentFilterText)
        // The callback reads filteredList as the old list, so the diff must be computed before
        // filteredList is replaced below.
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Any two rows of the same kind count as the same item; whether the data changed
                // is left to areContentsTheSame, which compares the rows with equals.
                return filteredList[oldItemPosition] is Item.HeaderItem == newList[newItemPosition] is Item.HeaderItem
            }

            override fun getOldListSize(): Int = filteredList.size

            override fun getNewListSize(): Int = newList.size

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return filteredList[oldItemPosition] == newList[newItemPosition]
            }

        })
        // The adapter must already hold the new rows when dispatchUpdatesTo notifies RecyclerView,
        // because the rebinds it triggers read filteredList.
        filteredList.clear()
        filteredList.addAll(newList)
        diffResult.dispatchUpdatesTo(this)
    }

    private fun generateHeaderTitle(
        startDateTime: Long,
        todayAtMidnight: Long,
        itemsOnOrAfterToday: Boolean
    ): Pair<String, Boolean> {
        // A start at or after today's midnight also covers later days, which all fall under the
        // today title. The returned flag tells prepareItemList that the list has reached today.
        return if (startDateTime >= todayAtMidnight) {
            context.getString(R.string.jobs_for_today_uppercase) to true
        } else if (itemsOnOrAfterToday) {
            context.getString(R.string.other_jobs_uppercase) to false
        } else {
            context.getString(R.string.past_jobs_uppercase) to false
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)
    }

    class ContactViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.job_title)
        val contactInfo: TextView = view.findViewById(R.id.job_contact_info)
    }

    fun filter(text: String) {
        currentFilterText = text
        updateList()
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    /**
     * 0 for headers and 1 for contacts; onCreateViewHolder inflates the header layout only for 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (filteredList[position] is Item.HeaderItem) {
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.jobs_contact_header,
                    parent, false
                )
                HeaderViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(
                    R.layout.jobs_contact_item,
                    parent, false
                )
                ContactViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = filteredList[position]
        // Both the holder type and the row type are checked, so a mismatched pair leaves the view
        // unchanged.
        if (holder is HeaderViewHolder && item is Item.HeaderItem) {
            holder.title.text = item.title
        } else if (holder is ContactViewHolder && item is Item.JobContactItem) {
            holder.title.text = item.externalJobContact.title
            // Holders are recycled, so each branch resets alpha, contact text and click listener.
            // Without the null listener, a dimmed row could keep a previous contact's click
            // handler.
            if (item.externalJobContact.hasContactInfo()) {
                holder.title.alpha = 1f
                holder.contactInfo.text = item.externalJobContact.nameAndContactInfoStr()
                holder.itemView.setOnClickListener {
                    onJobClicked?.invoke(item.externalJobContact)
                }
            } else {
                holder.title.alpha = 0.38f
                holder.contactInfo.text = context.getString(R.string.no_contact)
                holder.itemView.setOnClickListener(null)
            }
        }
    }

}
