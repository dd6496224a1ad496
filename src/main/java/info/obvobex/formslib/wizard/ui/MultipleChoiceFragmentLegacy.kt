/*
 * Shows a question's options as a multi-select list, checks the ones that match the stored
 * comma-separated answer, and after each tap rebuilds the value and display strings from every
 * checked row and passes them to the host activity. init runs from onCreateView and reads the
 * QuestionDef argument and the activity as PageFragmentCallbacks. It then fills two parallel
 * lists, so list row i always maps to value i. onViewCreated depends on those fields and lists
 * being ready.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.ListFragment

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

import org.jetbrains.anko.support.v4.withArguments

class MultipleChoiceFragmentLegacy : ListFragment() {


    /**
     * Display labels, index-aligned with mValueChoices. The adapter is given this same list
     * instance, so init refills it in place rather than replacing it.
     */
    private val mDisplayChoices: MutableList<String>
    private val mValueChoices: MutableList<String>

    private lateinit var mCallbacks: PageFragmentCallbacks
    private lateinit var question: QuestionDef

    init {
        mDisplayChoices = ArrayList()
        mValueChoices = ArrayList()
    }

    /**
     * Throws if the question argument or the callback interface is missing. If the question has
     * null options, both lists end up empty and the list view shows no rows.
     */
    private fun init() {
        question = arguments?.getParcelable<QuestionDef>("question")
            ?: throw IllegalArgumentException("QuestionDef must be provided")

        mCallbacks = activity as? PageFragmentCallbacks
            ?: throw ClassCastException("Activity must implement PageFragmentCallbacks")


        // Pairs each option's display and value so that both lists are built from one pass in the
        // same order.
        val choices = question.questionOptions?.map { it.display to it.value } ?: listOf()

        // Clearing first keeps a repeated onCreateView from appending duplicate rows.
        this.mDisplayChoices.clear()
        this.mDisplayChoices.addAll(choices.map { it.first })
        this.mValueChoices.clear()
        this.mValueChoices.addAll(choices.map { it.second })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before onViewCreated, which reads question and mCallbacks.
        init()

        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = question.text
        title.movementMethod = ScrollingMovementMethod()

        listAdapter = ArrayAdapter(
            requireActivity(), android.R.layout.simple_list_item_multiple_choice,
            android.R.id.text1, mDisplayChoices
        )
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE

        val oldVal = mCallbacks.getQuestionResponseValue(question.id)
        // Splits on commas and the whitespace around them, so "a , b,c" becomes [a, b, c]. A null
        // stored value gives null and skips the pre-checking step.
        val oldAnswers = if(oldVal != null) oldVal.split(Regex("\\s*,\\s*")) else null
        if(!oldAnswers.isNullOrEmpty()) {
            fillSelectedOptions(oldAnswers)
        }
    }

    /**
     * Checks row i if any trimmed answer equals the trimmed value at i. The break stops after the
     * first match, and answers that match no option are ignored.
     */
    private fun fillSelectedOptions(oldAnswers: List<String>) {
        for(i in 0 until this.mValueChoices.size) {
            val choice = mValueChoices[i].trim()
            for (answer in oldAnswers) {
                val stripAns = answer.trim()
                Log.d("MCALLBACKS", "Comparing: "+choice+" to "+stripAns)
                if(choice == stripAns) {
                    Log.d("MCALLBACKS", "adding: "+choice)
                    listView.setItemChecked(i, true)
                    break
                }
            }
        }
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // The array can hold false entries for unchecked rows, hence the filter on valueAt. Keys
        // are row positions in ascending order.
        val positions = listView.checkedItemPositions
        val selectedItems = (0 until positions.size())
            .filter { positions.valueAt(it) }
            .map { positions.keyAt(it).let { mValueChoices[it] to mDisplayChoices[it] } }

        // Values are joined with "," and labels with ", ". For example, checked rows with values a
        // and c and labels A and C give "a,c" and "A, C". If nothing is checked, both strings are
        // empty.
        val values = StringBuilder()
        val displays = StringBuilder()

        for((value, display) in selectedItems) {
            if(values.isNotEmpty()) {
                values.append(",")
                displays.append(", ")
            }
            values.append(value)
            displays.append(display)
        }

        // The save call comes after setQuestionResponse so that it runs once the new selection has
        // been recorded.
        mCallbacks.setQuestionResponse(question.id, displays.toString(), values.toString())
        // update app state
        mCallbacks.savePendingSurveyState()
    }

    companion object {
        fun create(key: String): MultipleChoiceFragmentLegacy = MultipleChoiceFragmentLegacy()
            .withArguments("key" to key)

        fun create(question: QuestionDef): MultipleChoiceFragmentLegacy =
            with(BaseFragment) { MultipleChoiceFragmentLegacy().forQuestion(question) }
    }
}
