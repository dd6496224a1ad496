/*
 * Shows a multiple-choice question as a list of checkboxes in a RecyclerView. It keeps the chosen
 * option values in a fragment-level list that every row holder reads and changes. After each
 * change it writes two things back through setResponse: a stored value string and a bulleted
 * display text. onInitialised must run before onViewCreated, because it builds the lateinit option
 * list and adapter that the view setup uses. The option with value "-1" gets its own row type with
 * a free-text field, and a search box filters the rows when there are more than 20 options.
 */
package info.obvobex.formslib.wizard.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionOption
import org.jetbrains.anko.support.v4.withArguments

class MultipleChoiceFragment : BaseFragment() {

    private lateinit var adapter: MultipleChoiceAdapter
    private lateinit var sortedQuestionOptions: List<QuestionOption>

    override fun onInitialised() {
        super.onInitialised()

        // The "other" option (value "-1") is moved to the end of the list
        sortedQuestionOptions = question.questionOptions?.sortedWith { a, b ->
            when {
                // sortedWith is stable, so returning 0 for every other pair keeps the remaining
                // options in their given order; a null option list becomes an empty list.
                a.value == "-1" -> 1
                b.value == "-1" -> -1
                else -> 0
            }
        } ?: emptyList()

        // The adapter gets the sorted list, so the "-1" row is always the last row in an
        // unfiltered list.
        adapter = MultipleChoiceAdapter(sortedQuestionOptions)
        // Restoring here fills selectedValues and otherText before any row is bound, so rows show
        // the saved state on first display.
        restoreResponse()
    }

    /**
     * Holds the trimmed free text for the "-1" option; it is empty until restored or typed.
     */
    private var otherText: String = ""
    /**
     * Shared with the inner holder classes; it holds option values, not display texts.
     */
    private val selectedValues: MutableList<String> = mutableListOf()

    // The stored response is a comma separated list of values, with the free "other" text wrapped in "||"
    private fun restoreResponse() {
        // A null response leaves selectedValues empty and otherText blank.
        responseValue?.let { responseValue ->

            val remainderResponseValue = when (val otherStart = responseValue.indexOf("||")) {
                -1 -> responseValue
                else -> {
                    val otherEnd = responseValue.lastIndexOf("||")
                    if (otherEnd != -1) {
                        // Adding "-1" makes the other row bind as checked and show its text field.
                        selectedValues.add("-1")
                        otherText = responseValue.substring(otherStart + 2, otherEnd)
                    }
                    // For "a,b,||free||", otherStart is 4 and otherEnd is 10, so otherText is
                    // "free" and the remainder is "a,b", which drops the comma before "||". A
                    // response starting with "||" gives an empty remainder.
                    responseValue.substring(0, if (otherStart == 0) otherStart else otherStart - 1)
                }
            }
            // An empty remainder splits into one empty string; it matches no option, so
            // updateResponse ignores it.
            selectedValues.addAll(remainderResponseValue.split(","))
        }
    }

    override fun getItemViewId(): Int {
        // The layout must contain the search_box and recyclerView ids used in onViewCreated.
        return R.layout.fragment_single_choice
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only lists with more than 20 options get a visible search box.
        if (sortedQuestionOptions.size > 20) {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.search_box).addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The filter is case-insensitive and matches anywhere in the display text.
                    adapter.filter(s.toString().trim())
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        } else {
            requireView().findViewById<EditText>(R.id.search_box).visibility = View.GONE
        }

        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(requireContext())
    }

    /**
     * The output follows the order of sortedQuestionOptions, not the order of clicks. With b and a
     * checked and other text "x", the stored value is "a,b,||x||" and the display text is "  • A\n
     * • B\n  • Other: x". A checked "-1" with blank text is left out of both.
     */
    private fun updateResponse() {
        val selectedOptions =
            sortedQuestionOptions.filter { it.value in selectedValues }.let { options ->
                Pair(options.map {
                    when (it.value) {
                        "-1" -> when (val trimmedText = otherText.trim()) {
                            "" -> null
                            else -> "||${trimmedText}||"
                        }
                        else -> it.value
                    }
                }.filterNotNull().joinToString(","), options.map {
                    when (it.value) {
                        "-1" -> when (val trimmedText = otherText.trim()) {
                            "" -> null
                            else -> "${getString(R.string.forms_lib_other)}: $trimmedText"
                        }
                        else -> it.display
                    }
                }.filterNotNull().joinToString("\n  • ", "  • ")
                )
            }

        // setResponse receives the display text first and the stored value second.
        setResponse(selectedOptions.second, selectedOptions.first)
    }

    /**
     * This class is open so that OtherViewHolder can override bind and reuse the protected
     * checkBox.
     */
    open inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected val checkBox: CheckBox = view.findViewById(R.id.item_checkbox)

        open fun bind(questionOption: QuestionOption) {
            checkBox.text = questionOption.display

            // The listener is cleared before setting isChecked, so a recycled row does not add or
            // remove the option it showed before.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = selectedValues.contains(questionOption.value)
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    addSelectedOption(questionOption)
                } else {
                    removeSelectedOption(questionOption)
                }
            }
        }
    }

    private fun addSelectedOption(questionOption: QuestionOption) {
        // The check keeps values unique, so remove in removeSelectedOption clears the whole
        // selection of that value.
        if (!selectedValues.contains(questionOption.value)) {
            selectedValues.add(questionOption.value)
        }
        updateResponse()
    }

    private fun removeSelectedOption(questionOption: QuestionOption) {
        selectedValues.remove(questionOption.value)
        updateResponse()
    }

    /**
     * One watcher is shared by the "-1" rows; each edit stores the trimmed text and rebuilds the
     * response.
     */
    private val otherTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            otherText = s.toString().trim()
            updateResponse()
        }
    }

    inner class OtherViewHolder(view: View) : ItemViewHolder(view) {
        private val textInputLayout: TextInputLayout =
            view.findViewById(R.id.textInputLayout)
        private val textInput: TextInputEditText = view.findViewById(R.id.textInput)

        override fun bind(questionOption: QuestionOption) {

            val isChecked = selectedValues.contains(questionOption.value)
            // The watcher is detached while setText restores otherText, so binding does not
            // trigger updateResponse; it is attached again at the end of bind.
            textInput.removeTextChangedListener(otherTextWatcher)
            textInput.setText(otherText)
            if (isChecked) {
                showTextInput()
            } else {
                hideTextInput()
            }

            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = isChecked
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    addSelectedOption(questionOption)
                    showTextInput()
                } else {
                    removeSelectedOption(questionOption)
                    hideTextInput()
                }
            }
            textInput.addTextChangedListener(otherTextWatcher)

        }

        private fun hideTextInput() {
            textInputLayout.visibility = View.GONE
        }

        private fun showTextInput() {
            textInputLayout.visibility = View.VISIBLE
        }
    }

    inner class MultipleChoiceAdapter(private val items: List<QuestionOption>) :
        RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * Filtering always starts from the full items list, so widening the search brings rows
         * back. Hidden rows keep their state in selectedValues.
         */
        private var filteredItems: ArrayList<QuestionOption> = ArrayList(items)

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        override fun getItemViewType(position: Int): Int {
            // View type 1 marks the "-1" option, and onCreateViewHolder turns it into an
            // OtherViewHolder.
            return if (filteredItems[position].value == "-1") 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == 0) {
                ItemViewHolder(
                    inflater.inflate(R.layout.multiple_choice_item, parent, false)
                )
            } else {
                OtherViewHolder(
                    inflater.inflate(R.layout.multiple_choice_item_other, parent, false)
                )
            }
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            val item = filteredItems[position]
            holder.bind(item)
        }

        @SuppressLint("NotifyDataSetChanged")
        fun filter(text: String) {
            filteredItems = ArrayList(items.filter { item ->
                item.display.contains(
                    text,
                    true
                )
            })
            // The whole list is refreshed, because the filtered set can change at any position.
            notifyDataSetChanged()
        }
    }

    companion object {
        fun create(key: String): MultipleChoiceFragment {
            // Builds the fragment from a key argument only.
            return MultipleChoiceFragment().withArguments("key" to key)
        }

        fun create(question: QuestionDef): MultipleChoiceFragment {
            // Builds the fragment through forQuestion with a full question definition.
            return forQuestion(MultipleChoiceFragment(), question)
        }
    }
}
