/*
 * Number-entry page that fills an edit text with the stored response, limits input to decimal
 * numbers, and waits 300 ms after editing before passing the text to setResponse. Each text change
 * cancels the pending runnable and afterTextChanged posts it again, so only the last edit inside
 * the window is sent. Focus on the field shows the soft keyboard, and a false setMenuVisibility
 * call hides it.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context.INPUT_METHOD_SERVICE
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef

class NumberFragment : BaseFragment() {

    /**
     * Latest text captured in afterTextChanged and read by the runnable when it fires; null is
     * sent as an empty string.
     */
    private var dataToSend: String? = null
    /**
     * Bound to the looper of the thread that constructs the fragment.
     */
    private val handler = Handler()

    /**
     * The same Runnable instance is reused so that removeCallbacks can find and cancel the pending
     * post.
     */
    internal var dataChangedRunnable: Runnable = Runnable { setResponse(dataToSend ?: "") }

    companion object {
        /**
         * Debounce delay in milliseconds.
         */
        private const val NOTIFY_TIME = 300L

        fun create(question: QuestionDef): NumberFragment = NumberFragment().forQuestion(question)

        fun create(key: String): NumberFragment = NumberFragment().withKey(key)
    }

    override fun getItemViewId() = R.layout.fragment_page_number

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = view.findViewById<TextView>(android.R.id.title)
        title.text = question.text ?: ""
        title.movementMethod = ScrollingMovementMethod()

        // The text is set before the watcher is attached, so the restored value is not sent back
        // through setResponse.
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).setText(responseValue)

        setInputType()

        requireView().findViewById<AppCompatEditText>(R.id.edtInput).addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Cancels any pending send. For example, typing "1" and then "2" within 300 ms
                    // sends only "12".
                    handler.removeCallbacks(dataChangedRunnable)
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    Log.d("LOOPINGERR", "NumberFragment: " + question.text + " > afterTextChanged")
                    dataToSend = s?.toString()
                    // Reposts the send so it fires 300 ms after the latest edit.
                    handler.postDelayed(dataChangedRunnable, NOTIFY_TIME)
                }
            })

        requireView().findViewById<AppCompatEditText>(R.id.edtInput).onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    showKeyboard(v as AppCompatEditText)
                }
            }
    }

    private fun setInputType() {
        // The decimal flag allows digits and a decimal point. No signed flag is set, so a minus
        // sign is not part of this input type.
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).inputType =
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    private fun showKeyboard(editText: AppCompatEditText) {
        editText.requestFocus()
        // Sets the window's soft input mode and also calls showSoftInput directly on the field.
        requireActivity().window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        )
        val imm = requireContext().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * Only the hide case is handled here; showing is left to the focus listener. The null checks
     * cover calls made before the view exists or while it has no window token.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)

        if (view?.findViewById<AppCompatEditText>(R.id.edtInput) != null) {
            val imm =
                requireActivity().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

            //If menu visibility is false set keyboard invisible
            if (!menuVisible) {
                view?.let {
                    if (it.windowToken != null) {
                        imm.hideSoftInputFromWindow(it.windowToken, 0)
                    }
                }
            }
        }
    }
}
