/*
 * Shows a question's title, description and one text field, and reports the typed text through
 * setResponse once typing has paused for 300 ms. Every keystroke cancels the pending send in
 * onTextChanged, and afterTextChanged stores the latest text in dataToSend and posts the send
 * again, so only the last edit of a burst goes out. Focusing the field forces the soft keyboard
 * open, and setMenuVisibility(false) hides it. Instances come from the two create factories, which
 * pass through withKey or forQuestion.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager.LayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

/**
 * Single text field input to allow to input a single line of text.
 */
class SingleTextFieldFragment : BaseFragment() {
    /**
     * Latest text captured by afterTextChanged and read by dataChangedRunnable when the delay
     * ends.
     */
    private var dataToSend: String? = null
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * the debounced send runs there.
     */
    private val handler = Handler()

    override fun getItemViewId() = R.layout.fragment_page_single_text_field

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = question.text ?: ""
        title.movementMethod = ScrollingMovementMethod()

        val description = view.findViewById<TextView>(R.id.wizard_text_field_desc)
        description.text = question.descriptionBody

        requireView().findViewById<EditText>(R.id.edtInput).hint = question.text
        // The field is filled before the watcher is attached, so restoring the saved response does
        // not post a send.
        requireView().findViewById<EditText>(R.id.edtInput).setText(responseValue)

        requireView().findViewById<EditText>(R.id.edtInput).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Log.d("RECURSIVE", "OnTextChanged")
                // Clearing the pending send here makes each keystroke restart the delay. For
                // example, typing 'a' at t and 'b' at t+100 sends "ab" once, at t+400.
                handler.removeCallbacks(dataChangedRunnable)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                           after: Int) {
                Log.d("RECURSIVE", "BeforeTextChanged")
            }

            override fun afterTextChanged(editable: Editable?) {
                Log.d("RECURSIVE", "AfterTextChanged")
                // A null editable leaves dataToSend null, and the runnable then sends an empty
                // string.
                dataToSend = editable?.toString()
                // Debounce: the response is only sent once typing pauses
                handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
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

        // This soft-input mode applies to the whole activity window, so it stays in effect after
        // this page.
        requireActivity().window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm = requireContext().getSystemService(
                Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // This skips the work while the view or the field does not exist yet, or no longer exists.
        if (view?.findViewById<EditText>(R.id.edtInput) != null) {
            val imm = requireActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager

            if (!menuVisible) {
                // The keyboard is only hidden here. Showing it again is left to the focus
                // listener.
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
            }
        }
    }

    internal var dataChangedRunnable: Runnable = Runnable {
        setResponse(dataToSend ?: "")
    }

    companion object {

        /**
         * Debounce delay in milliseconds.
         */
        private const val NOTIFY_TIME: Long = 300

        /**
         * Create a new SingleTextFieldFragment with the appropriate props set
         *
         * @param key The question key
         * @return a new fragment
         */
        fun create(key: String): SingleTextFieldFragment {
            return withKey(SingleTextFieldFragment(), key)
        }

        /**
         * Create a new SingleTextFieldFragment with the appropriate props set
         *
         * @param question The question definition
         * @return a new fragment
         */
        fun create(question: QuestionDef): SingleTextFieldFragment{
            return forQuestion(SingleTextFieldFragment(), question)
        }
    }
}
