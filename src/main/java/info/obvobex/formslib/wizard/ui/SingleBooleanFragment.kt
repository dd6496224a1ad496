/*
 * Shows a yes/no question as a checkbox under its title and description, and stores the answer as
 * the string "true" or "false".
 */
package info.obvobex.formslib.wizard.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

class SingleBooleanFragment : BaseFragment() {

    override fun getItemViewId(): Int {
        return R.layout.fragment_page_single_boolean
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set the page title
        with(view.findViewById<TextView>(android.R.id.title)) {
            text = question.text ?: ""
            movementMethod = ScrollingMovementMethod()
        }
        requireView().findViewById<TextView>(R.id.wizard_text_field_desc).apply {
            text = question.descriptionBody
        }
        with (requireView().findViewById<CheckBox>(R.id.wizard_check_box)) {
            // Only the exact string "true" checks the box; null, empty or any other stored value
            // leaves it unchecked.
            setChecked(responseValue == "true")
            // The listener is attached after the initial setChecked, so restoring the state writes
            // no response, while each later toggle writes the new value at once.
            setOnCheckedChangeListener { _, isChecked -> setResponse(isChecked.toString()) }
        }
    }

    /**
     * Builds the page from a question definition or from a key.
     */
    companion object {
        fun create(question: QuestionDef): SingleBooleanFragment {
            return forQuestion(SingleBooleanFragment(), question)
        }

        fun create(key: String): SingleBooleanFragment {
            return withKey(SingleBooleanFragment(), key)
        }
    }
}
