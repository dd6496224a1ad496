/*
 * Older single-choice page built on ListFragment's ListView: each option is a row with a
 * single-choice check mark, and a tap sends that option's display text and value to the host
 * activity through PageFragmentCallbacks, then asks it to save pending state. onCreateView runs
 * init first, which reads the question from the "question" argument and fills two parallel lists,
 * so index i in mDisplayChoices and mValueChoices describes the same option. onViewCreated relies
 * on both to build the adapter and re-check the row matching the stored response.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.ListFragment
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.ui.BaseFragment.Companion.forQuestion
import org.jetbrains.anko.support.v4.withArguments

class SingleChoiceFragmentLegacy : ListFragment() {
    private var question: QuestionDef? = null
    private lateinit var mCallbacks: PageFragmentCallbacks
    private val mDisplayChoices = ArrayList<String>()
    private val mValueChoices = ArrayList<String>()

    private fun init() {
        // A missing argument, or one that is not a QuestionDef, throws IllegalArgumentException.
        question = arguments?.getParcelable<Parcelable>("question") as? QuestionDef
                ?: throw IllegalArgumentException("QuestionDef must be provided")

        val activity = activity
        // The host activity receives every response, so any other host fails here with
        // ClassCastException.
        if (activity !is PageFragmentCallbacks) {
            throw ClassCastException("Activity must implement PageFragmentCallbacks")
        }
        mCallbacks = activity

        // Cleared before refilling because init runs on every onCreateView, which can happen more
        // than once for one instance; a null option list leaves both lists empty.
        mDisplayChoices.clear()
        question?.questionOptions?.let {
            mDisplayChoices.addAll(it.map { item -> item.display })
        }
        mValueChoices.clear()
        question?.questionOptions?.let {
            mValueChoices.addAll(it.map { item -> item.value })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        init()

        return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTxt = view.findViewById<TextView>(android.R.id.title)
        titleTxt.text = question?.text ?: ""
        titleTxt.movementMethod = ScrollingMovementMethod()
        listAdapter = ArrayAdapter(
                requireContext(), android.R.layout.simple_list_item_single_choice,
                android.R.id.text1, mDisplayChoices
        )
        val lview = view.findViewById<ListView>(android.R.id.list)
        // Single-choice mode keeps at most one checked row, so a tap unchecks the previous one.
        lview.choiceMode = ListView.CHOICE_MODE_SINGLE

        val responseValue = mCallbacks.getQuestionResponseValue(question!!.id)

        // Checks the first option whose value equals the stored response. If nothing matches,
        // nothing is checked.
        for (i in mValueChoices.indices) {
            if (mValueChoices[i] == responseValue) {
                listView.setItemChecked(i, true)
                break
            }
        }

    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        // position indexes both parallel lists, which were built from the same option order.
        val displayValue = mDisplayChoices[position]
        val responseValue = mValueChoices[position]

        mCallbacks.setQuestionResponse(question!!.id, displayValue, responseValue)

        // Saved after every tap, not only when leaving the page.
        mCallbacks.savePendingSurveyState()
    }

    companion object {

        /**
         * Stores the key under the "key" argument.
         */
        fun create(key: String): SingleChoiceFragmentLegacy {
            return SingleChoiceFragmentLegacy().withArguments(
                    "key" to key
            )
        }

        fun create(question: QuestionDef): SingleChoiceFragmentLegacy {
            // Delegates to BaseFragment's forQuestion.
            return SingleChoiceFragmentLegacy().forQuestion(question)
        }
    }


}
