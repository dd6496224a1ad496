/*
 * A base for free-text question pages that shows a title and one text field and sends a display
 * string and a value string together through setResponse after a pause in typing. The TextWatcher
 * forwards to the open onTextChanged and afterTextChanged, so subclasses can change how the text
 * maps to displayResponse and valueResponse. The debounce depends on onTextChanged removing the
 * pending runnable and afterTextChanged posting it again, so an override that skips super loses
 * that half. setInputType is the hook for the keyboard type. It runs after the saved display text
 * is restored and before the watcher is attached.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

/**
 * Base for free text field post, override appropriate method for different
 * data input types.
 */
open class TextFragment : BaseFragment() {
    /**
     * The value half of the response. It is null when the editable is null.
     */
    internal var valueResponse: String? = null
    /**
     * The display half. It falls back to an empty string, so it is never null.
     */
    internal var displayResponse: String = ""
    private val handler = Handler()

    override fun getItemViewId() = R.layout.fragment_page_text


    /**
     * This base sets both halves from the same text. Cancelling the earlier post is left to
     * onTextChanged.
     */
    open fun afterTextChanged(editable: Editable?) {
            displayResponse = editable?.toString() ?: ""
            valueResponse = editable?.toString()
            // Debounce: the response is only sent once typing pauses
            handler.postDelayed(dataChangedRunnable, DEFAULT_NOTIFY_TIME)
    }

    open fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
            // Removes any send still waiting, so the post in afterTextChanged starts a fresh 300
            // ms window.
            handler.removeCallbacks(dataChangedRunnable)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = this.title
        title.movementMethod = ScrollingMovementMethod()


        // The display form is restored, not the value, and it is set before the watcher exists, so
        // no send is posted.
        requireView().findViewById<EditText>(R.id.edtInput).setText(responseDisplay)
        setInputType()

        requireView().findViewById<EditText>(R.id.edtInput).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                this@TextFragment.onTextChanged(s,start, before, count)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                this@TextFragment.afterTextChanged(editable)
            }
        })

        requireView().findViewById<EditText>(R.id.edtInput).setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                showKeyboard(v as EditText)
            }
        }
    }

    private fun showKeyboard(editText: EditText) {
        editText.requestFocus()

        // This mode applies to the whole activity window, not just this fragment.
        requireActivity().window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    open fun setInputType() {
        // Plain single-line text. Subclasses override this to request other keyboards.
        requireView().findViewById<EditText>(R.id.edtInput).inputType = InputType.TYPE_CLASS_TEXT
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (view?.findViewById<EditText>(R.id.edtInput) != null) {
            val imm = requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager

            // The window token is checked because hideSoftInputFromWindow needs the token of an
            // attached view.
            if (!menuVisible && view != null && view!!.windowToken != null) {
                imm.hideSoftInputFromWindow(view!!.windowToken, 0)
            }
        }
    }

    internal var dataChangedRunnable: Runnable = Runnable {
        // Both halves are sent in one call, so they always match the same edit.
        setResponse(displayResponse, valueResponse)
    }

    companion object {

        /**
         * Delay in milliseconds. It is public so subclasses and other pages can reuse it.
         */
        const val DEFAULT_NOTIFY_TIME: Long = 300

        /**
         * Create a new TextFragment with the appropriate props set
         *
         * @param key The question key
         * @return a new fragment
         */
        fun create(key: String): TextFragment {
            return withKey(TextFragment(), key)
        }

        /**
         * Create a new TextFragment with the appropriate props set
         *
         * @param question The question definition
         * @return a new fragment
         */
        fun create(question: QuestionDef): TextFragment {
            return forQuestion(TextFragment(), question)
        }
    }
}
