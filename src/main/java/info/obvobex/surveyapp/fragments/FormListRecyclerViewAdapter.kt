/*
 * Shows two lists of forms in one RecyclerView, available forms first and then unavailable ones,
 * each sorted by lowercased title. Positions below the available count get view type 0, which uses
 * the clickable layout bound by ViewHolder; later positions get type 1, which uses the disabled
 * layout and a plain BaseViewHolder. setItems replaces both lists and redraws everything.
 * setItemClickListener should run before rows bind, because ViewHolder attaches a click handler
 * only if a listener exists at bind time.
 */
package info.obvobex.surveyapp.fragments

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.db.FormEntity

class FormListRecyclerViewAdapter :
    RecyclerView.Adapter<FormListRecyclerViewAdapter.BaseViewHolder>() {
    
    
    
    /**
     * Positions 0 until availableForms.size read from this list; later positions read from
     * notAvailableForms, offset by that size.
     */
    private val availableForms: MutableList<FormEntity> = mutableListOf()
    private val notAvailableForms: MutableList<FormEntity> = mutableListOf()

    private var formClickListener: FormItemClickListener? = null

    interface FormItemClickListener {
        fun onAvailableFormClick(form: FormEntity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            val view = inflater.inflate(R.layout.form_item_layout, parent, false)
            ViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.form_item_disabled_layout, parent, false)
            BaseViewHolder(view)
        }

    }

    inner class ViewHolder(val view: View) : BaseViewHolder(view) {
        override fun bind(form: FormEntity) {
            super.bind(form)
            // Available rows hide both markers, while disabled rows leave them as the layout
            // inflates them.
            txtDot.visibility = View.GONE
            txtCompleted.visibility = View.GONE
            formClickListener?.let { listener ->
                view.setOnClickListener { listener.onAvailableFormClick(form) }
            }
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemCount(): Int  = availableForms.size + notAvailableForms.size
    override fun getItemViewType(position: Int): Int {
        // For example, with 3 available and 2 unavailable forms, positions 0 to 2 return 0 and
        // positions 3 and 4 return 1.
        if (position < availableForms.size) return 0
        return 1
    }

    // Available forms come first, followed by the unavailable ones
    private fun getItem(position: Int): FormEntity {
        // With 3 available forms, position 4 reads notAvailableForms[1].
        return if (position < availableForms.size) availableForms[position] else notAvailableForms[position - availableForms.size]
    }

    fun setItems(availableForms: List<FormEntity>, notAvailableForms: List<FormEntity>) {
        this.availableForms.clear()
        this.notAvailableForms.clear()
        // Forms with a null title sort before titled ones.
        this.availableForms.addAll(availableForms.sortedBy { it.title?.lowercase() })
        this.notAvailableForms.addAll(notAvailableForms.sortedBy { it.title?.lowercase() })
        // The whole list is refreshed because both lists can change in size and order.
        notifyDataSetChanged()
    }

    fun setItemClickListener(listener: FormItemClickListener) {
        this.formClickListener = listener
    }

    open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both layouts must contain all four ids, because the non-null TextView fields fail during
         * construction if a lookup returns null.
         */
        val txtName: TextView = view.findViewById(R.id.txtFormName)
        val txtID: TextView = view.findViewById(R.id.txtFormID)
        val txtDot: TextView = view.findViewById(R.id.txtDot)
        val txtCompleted: TextView = view.findViewById(R.id.txtCompleted)

        open fun bind(form: FormEntity) {
            txtName.text = form.title
            txtID.text = "ID: ${form.id}"
        }
    }
}
