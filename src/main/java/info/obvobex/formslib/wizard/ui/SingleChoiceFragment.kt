/*
 * Shows one question as a list of radio-button options where one can be picked, and turns the pick
 * into a display/value response through the base fragment's setResponse. onInitialised sorts the
 * options, builds the adapter and restores any saved answer, and onViewCreated attaches that
 * adapter, so onInitialised must run first. Selection state lives in the fragment (selectedOption
 * and otherText) and view holders read it on every bind, so a row is redrawn by notifying the
 * adapter rather than by touching its view. The option with value "-1" gets its own row type with
 * a free-text field whose contents become the answer.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionOption
import org.jetbrains.anko.find
import org.jetbrains.anko.support.v4.withArguments

class SingleChoiceFragment : BaseFragment() {
    private lateinit var adapter: SingleChoiceAdapter

    /**
     * Null until the user picks an option or a stored response matches one; every bind compares
     * against it, so it alone decides which radio button is checked.
     */
    private var selectedOption: QuestionOption? = null
    private lateinit var sortedQuestionOptions: List<QuestionOption>

    override fun onInitialised() {
        super.onInitialised()

        // The "Other" option (value "-1") is always moved to the end
        sortedQuestionOptions = question.questionOptions?.sortedWith(Comparator { opt1, opt2 ->
            when {
                // sortedWith is stable, so only the "-1" option moves; e.g. options A, -1, B
                // become A, B, -1.
                opt1.value == "-1" -> 1
                opt2.value == "-1" -> -1
                else -> 0
            }
        }) ?: emptyList()

        adapter = SingleChoiceAdapter(sortedQuestionOptions)

        restoreResponse()
    }

    private fun restoreResponse() {
        val currentResponse = responseValue
        // A free-text "Other" answer is stored wrapped as "||text||"
        if (currentResponse != null && currentResponse.startsWith("||") && currentResponse.endsWith("||")) {
            // Takes the text between the first and last "||"; e.g. "||shop||" gives indexOf 0 + 2
            // = 2 and lastIndexOf 6, so substring(2, 6) is "shop".
            otherText = currentResponse.substring(
                    startIndex = currentResponse.indexOf("||") + 2,
                    endIndex = currentResponse.lastIndexOf("||")
            )
            // Stays null if the list has no "-1" option.
            selectedOption = sortedQuestionOptions.find { it.value == "-1" }
        } else {
            // A response equal to no option value leaves selectedOption null, so no row is
            // checked.
            selectedOption = sortedQuestionOptions.find { it.value == currentResponse }
        }
    }

    override fun getItemViewId(): Int = R.layout.fragment_single_choice

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The search box appears only for more than 20 options; with 20 or fewer it is hidden and
        // the full list is shown.
        if (sortedQuestionOptions.size > 20) {
            requireView().find<EditText>(R.id.search_box).apply {
                visibility = View.VISIBLE
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(p0: Editable?) {}

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

                    override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        // Filters on each keystroke; after trimming, a box of only spaces matches
                        // every option because contains("") is true.
                        adapter.filter(text.toString().trim())
                    }
                })
            }
        } else {
            requireView().find<EditText>(R.id.search_box).visibility = View.GONE
        }

        requireView().find<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().find<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(requireContext())
    }

    private fun updateResponse() {
        val option = this.selectedOption
        when {
            // Clearing the selection clears both display and value.
            option == null -> setResponse("", "")
            option.value == "-1" -> {
                val otherTxt = otherText.trim()
                // The value wraps the trimmed text in "||" so restoreResponse can tell it from an
                // ordinary option value; e.g. text "shop" is saved as "||shop||".
                setResponse(
                        display = getString(R.string.forms_lib_other) + ": " + otherTxt,
                        value = "||$otherTxt||"
                )
            }
            else -> setResponse(option.display, option.value)
        }
    }

    private fun setSelectedOption(option: QuestionOption) {
        val prevSelectedOption = selectedOption
        this.selectedOption = option
        updateResponse()

        // The rows' radio buttons are not grouped, so the previous row must be rebound to uncheck
        // it; the new row is already checked by the click. Skipped when nothing was selected
        // before.
        prevSelectedOption?.let { adapter.notifyItemChanged(it) }
    }

    /**
     * Free text for the "-1" option; kept while another option is selected, and written back into
     * the field on every bind of the Other row.
     */
    private var otherText: String = ""
    private val otherTextWatcher = object : TextWatcher {
        override fun afterTextChanged(text: Editable?) {
            // Stored trimmed and the response rebuilt on every edit, though updateResponse uses
            // this text only while the "-1" option is selected.
            otherText = text.toString().trim()
            updateResponse()
        }

        override fun beforeTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(text: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }
    }

    open inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        protected val radioButton = view.find<RadioButton>(R.id.item_radio_button)

        open fun bind(option: QuestionOption) {
            radioButton.text = option.display
            // The listener is removed before isChecked is set so that binding a recycled row does
            // not call setSelectedOption for an option the user never tapped.
            radioButton.setOnCheckedChangeListener(null)
            radioButton.isChecked = option == selectedOption
            radioButton.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    setSelectedOption(option)
                }
            }
        }
    }

    inner class OtherViewHolder(view: View) : ItemViewHolder(view) {
        private val textInputLayout = view.find<TextInputLayout>(R.id.textInputLayout)
        private val textInput = view.find<TextInputEditText>(R.id.textInput)

        override fun bind(option: QuestionOption) {
            val isRadioChecked = option == selectedOption

            textInput.apply {
                // Detached before setText so filling the field from otherText does not fire
                // afterTextChanged and rewrite the response during bind; it is added back at the
                // end of bind.
                removeTextChangedListener(otherTextWatcher)
                setText(otherText)
                if (isRadioChecked) {
                    showTextInput()
                } else {
                    hideTextInput()
                }
            }

            radioButton.apply {
                setOnCheckedChangeListener(null)
                isChecked = isRadioChecked
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        setSelectedOption(option)
                        // Shown here directly because setSelectedOption rebinds only the
                        // previously selected row, not this one.
                        showTextInput()
                    }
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

    inner class SingleChoiceAdapter(private val items: List<QuestionOption>) : RecyclerView.Adapter<ItemViewHolder>() {
        /**
         * Rows come from this copy; items keeps the full sorted list so each filter starts from
         * every option.
         */
        private var filteredItems = ArrayList(items)

        override fun getItemCount(): Int = filteredItems.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(filteredItems[position])

        override fun getItemViewType(position: Int): Int {
            // The "-1" option gets the row with the text field; any other value gets a plain row.
            return if (filteredItems[position].value == "-1") ITEM_TYPE_OTHER else ITEM_TYPE_NORMAL
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return if (viewType == ITEM_TYPE_NORMAL) {
                ItemViewHolder(layoutInflater.inflate(R.layout.single_choice_item, parent, false))
            } else {
                OtherViewHolder(layoutInflater.inflate(R.layout.single_choice_item_other, parent, false))
            }
        }

        fun filter(text: String) {
            // Case-insensitive substring match on display text; positions can all shift, hence a
            // full refresh.
            filteredItems = ArrayList(items.filter { it.display.contains(text, ignoreCase = true) })
            notifyDataSetChanged()
        }

        fun notifyItemChanged(item: QuestionOption) {
            // indexOf gives -1 when the option is filtered out, and then there is no row to
            // refresh.
            val itemIdx = filteredItems.indexOf(item)
            if (itemIdx >= 0) {
                if (itemIdx < filteredItems.size) {
                    notifyItemChanged(itemIdx)
                }
            }
        }
    }

    companion object {
        private const val ITEM_TYPE_NORMAL = 0
        private const val ITEM_TYPE_OTHER = 1

        fun create(key: String): SingleChoiceFragment {
            // Stores the key under the "key" argument.
            return SingleChoiceFragment().withArguments(
                    "key" to key
            )
        }

        fun create(question: QuestionDef): SingleChoiceFragment {
            // Delegates to BaseFragment's forQuestion.
            return SingleChoiceFragment().forQuestion(question)
        }
    }
}
