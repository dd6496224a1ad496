/*
 * Shows a read-only information page built from the question's description title and body. The
 * page never calls `setResponse`, so the inherited `isCompleted` depends only on a value stored
 * for this question id elsewhere.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

class DescriptionFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_description

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragmentTitle: TextView = view.findViewById(android.R.id.title)
        fragmentTitle.run {
            // Overrides the title set by the base class with the description title.
            text = question.descriptionTitle
            movementMethod = ScrollingMovementMethod()
        }

        // The layout from `getItemViewId` must contain this id, or the non-null assignment throws.
        val fragmentDesc: TextView = view.findViewById(R.id.wizard_text_field_desc)
        fragmentDesc.run {
            text = question.descriptionBody
        }
    }

    companion object {
        fun create(question: QuestionDef): DescriptionFragment {
            return DescriptionFragment().forQuestion(question)
        }
    }
}
