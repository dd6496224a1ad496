/*
 * Shows a grid question as a list of rows, where each row offers the question's columns as radio
 * buttons for a single choice or as checkboxes for several. Answers are kept in currentResponse, a
 * map from row value to the list of chosen column values. Each change in the adapter calls back
 * into the fragment, which stores a readable summary together with the map serialized by gson
 * through setResponse. restoreResponses refreshes the adapter, so it relies on onViewCreated
 * having built it before onResume runs.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionColumn
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionRow
import java.lang.reflect.Type
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.verticalMargin

class GridFragment : BaseFragment() {
    companion object {
        private const val SingleViewType = 0
        private const val MultipleViewType = 1

        fun create(question: QuestionDef): GridFragment = forQuestion(GridFragment(), question)
    }

    private lateinit var adapter: GridAdapter
    /**
     * The TypeToken keeps the generic type, so gson reads keys back as Int and values as lists of
     * Int instead of string keys and double values.
     */
    private val typeToken: Type = object : TypeToken<MutableMap<Int, MutableList<Int>>>() {}.type
    /**
     * A row that is missing from the map, or that holds an empty list, counts as unanswered.
     */
    private var currentResponse: MutableMap<Int, MutableList<Int>> = mutableMapOf()

    override fun getItemViewId() = R.layout.fragment_page_grid

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rows = question.rows ?: listOf()
        val columns = question.columns ?: listOf()
        // A non-null config.allowMultiple wins; otherwise the subtype "multiple" selects
        // checkboxes.
        val allowMultiple = question.config?.allowMultiple ?: (question.subtype == "multiple")
        // The callback rebuilds the whole summary and JSON on every change, so the stored response
        // covers all rows and not just the row that changed.
        adapter = GridAdapter(requireContext(),
                rows,
                columns,
                allowMultiple,
                { setResponse(displayResponse(rows, columns), gson.toJson(currentResponse)) })

        val recycler = view.findViewById<RecyclerView>(R.id.recyclerView)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
    }

    /**
     * Column order follows the columns list, not the order of selection. Example: rows A(1) and
     * B(2), columns X(10) and Y(20), and map {1:[20]} give "A\n\t• Y\n\nB\n\t<no answer>\n".
     */
    private fun displayResponse(rows: List<QuestionRow>, columns: List<QuestionColumn>): String =
            rows.joinToString("\n") {
                val values: List<Int>? = currentResponse[it.value]
                val answer = if (values.isNullOrEmpty())
                    "\t${getString(R.string.no_answer)}"
                else
                    columns.filter { column ->
                            values?.contains(column.value) == true
                        }
                        .joinToString("\n") { "\t\u2022 ${it.display}" }
                "${it.display}\n$answer\n"
            }

    override fun onResume() {
        super.onResume()
        restoreResponses()
    }

    /**
     * A null or empty saved value leaves the map untouched; otherwise the map is replaced as a
     * whole.
     */
    private fun restoreResponses() {
        val savedValue = callback.getQuestionResponseValue(question.id)
        if (!savedValue.isNullOrEmpty()) {
            currentResponse = gson.fromJson(savedValue, typeToken)
            adapter.notifyDataSetChanged()
        }
    }

    inner class GridAdapter(
            private val context: Context,
            private val rows: List<QuestionRow>,
            private val columns: List<QuestionColumn>,
            private val allowMultiple: Boolean = false,
            private val updateResponse: () -> Unit
    ) : RecyclerView.Adapter<GridViewHolder>() {
        /**
         * This one params instance is given to every generated button, with 4dp top and bottom
         * margins converted to pixels.
         */
        private val params = ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            verticalMargin = context.dip(4)
        }

        override fun getItemCount() = rows.size

        /**
         * Every row returns the same type, so the whole grid is either radio buttons or
         * checkboxes.
         */
        override fun getItemViewType(position: Int): Int {
            return if (allowMultiple) MultipleViewType else SingleViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
            return if (viewType == SingleViewType) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_radio, null)
                SingleGridViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.grid_item_checkbox, null)
                MultipleGridViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
            val row = rows[position]
            holder.title.text = row.display

            if (holder is SingleGridViewHolder) {
                // A recycled holder still holds the buttons of an earlier row; clearing them keeps
                // stale listeners from writing into that row.
                holder.radioGroup.removeAllViews()

                for (column in columns) {
                    val radioButton = generateRadioButton(row, column)
                    holder.radioGroup.addView(radioButton)
                }

                // This runs after all buttons are added, because the selection is found by index,
                // and the child index equals the position in columns. Checking the button fires
                // its listener, which writes the same value again and calls updateResponse.
                setSelectedRadioButton(row, holder.radioGroup)
            } else if (holder is MultipleGridViewHolder) {
                holder.checkboxGroup.removeAllViews()
                for (column in columns) {
                    val checkbox = generateCheckbox(row, column)
                    holder.checkboxGroup.addView(checkbox)
                }
            }
        }

        private fun setSelectedRadioButton(row: QuestionRow, radioGroup: RadioGroup) {
            val value: Int? = currentResponse[row.value]?.firstOrNull()
            value?.let {
                // A saved value that matches no column leaves every button unchecked.
                val column = columns.firstOrNull { it.value == value }
                if (column != null) {
                    val selectedIndex = columns.indexOf(column)
                    (radioGroup.getChildAt(selectedIndex) as RadioButton).isChecked = true
                }
            }
        }

        private fun generateRadioButton(row: QuestionRow, column: QuestionColumn): RadioButton {
            return RadioButton(context).apply {
                layoutParams = params
                text = column.display
                horizontalPadding = context.dip(8)
                setOnCheckedChangeListener { _, b ->
                    if (b) {
                        // The row's list is replaced with a single element; the button that gets
                        // unchecked fires with b false, and that is ignored.
                        currentResponse[row.value] = mutableListOf(column.value)
                        updateResponse()
                    }
                }
            }
        }

        private fun generateCheckbox(row: QuestionRow, column: QuestionColumn): CheckBox {
            return CheckBox(context).apply {
                layoutParams = params
                text = column.display
                horizontalPadding = context.dip(8)

                val value: List<Int>? = currentResponse[row.value]
                // The state is set before the listener is attached, so restoring a checked box
                // triggers no update.
                isChecked = value?.contains(column.value) ?: false
                setOnCheckedChangeListener { _, b ->
                    val existingValues = (currentResponse[row.value] ?: mutableListOf()).toMutableList()
                    if (b && !existingValues.contains(column.value))
                        existingValues.add(column.value)
                    else if (!b && existingValues.contains(column.value))
                        existingValues.remove(column.value)

                    currentResponse[row.value] = existingValues
                    updateResponse()
                }
            }
        }
    }

    /**
     * Holds the row title that both layouts share; the subclasses add the container that
     * onBindViewHolder fills.
     */
    open class GridViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.section_title)
    }

    class SingleGridViewHolder(view: View) : GridViewHolder(view) {
        val radioGroup: RadioGroup = view.findViewById(R.id.radio_group)
    }

    class MultipleGridViewHolder(view: View) : GridViewHolder(view) {
        val checkboxGroup: LinearLayout = view.findViewById(R.id.checkbox_group)
    }
}
