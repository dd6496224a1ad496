/*
 * Shows one money question page: the question text as a scrollable title, the question's subtype
 * as the currency label, and a numeric input. Edits to the input go through
 * ThousandSeparatorTextWatcher, which reports a display string and a value to setResponse.
 * onViewCreated attaches the watcher before restoring the saved response or 0, then sets the input
 * type and a focus listener that opens the soft keyboard. setMenuVisibility hides the keyboard
 * again when the pager hides the page. Instances come from the companion's create functions.
 */
package info.obvobex.formslib.wizard.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.utils.ThousandSeparatorTextWatcher

/**
 * Fragment which displays an input field to enter money
 */
class MoneyFragment : BaseFragment() {

    override fun getItemViewId() = R.layout.fragment_page_money

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(android.R.id.title).also {
            it.text = question.text ?: ""
            it.movementMethod = ScrollingMovementMethod()
        }
        requireView().findViewById<TextView>(R.id.money_page_currency).also {
            it.text = question.subtype
        }
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).also {
            it.addTextChangedListener(
                ThousandSeparatorTextWatcher(
                    input = it,
                    question = question,
                    responseCallback = { display, value -> setResponse(display, value) }
                )
            )
        }
        // The watcher is already attached, so this initial text passes through it like a typed
        // edit; an empty or missing response starts the field at 0.
        responseValue.also {
            if (it.isNullOrEmpty()) {
                requireView().findViewById<AppCompatEditText>(R.id.edtInput).setText("0")
            } else {
                requireView().findViewById<AppCompatEditText>(R.id.edtInput).setText(it)
            }
        }

        setInputType()
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).onFocusChangeListener =
            View.OnFocusChangeListener { focusedView, isFocused ->
                if (isFocused) {
                    showKeyboard(focusedView as AppCompatEditText)
                }
            }
    }

    private fun setInputType() {
        requireView().findViewById<AppCompatEditText>(R.id.edtInput).also {
            // Digits with an optional decimal point.
            it.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // The view may not exist yet when the pager changes visibility
        if (view?.findViewById<AppCompatEditText>(R.id.edtInput) == null) {
            return
        }
        // Hiding needs the fragment view's window token, so it is attempted only once the page is
        // no longer visible and its view is attached to a window.
        val imm =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (!menuVisible && view != null) {
            if (view?.windowToken != null) {
                imm.hideSoftInputFromWindow(view?.windowToken, 0)
            }
        }
    }

    private fun showKeyboard(editText: AppCompatEditText) {
        // Focus is requested first so the keyboard targets this field. The window mode asks for
        // the soft input to be shown whenever the window gains focus.
        editText.requestFocus()
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        val imm =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    companion object {
        /**
         * The key-based form is deprecated in favour of create(QuestionDef), which passes the
         * whole question through forQuestion.
         */
        @Deprecated("", ReplaceWith("MoneyFragment.create(QuestionDef)"))
        fun create(key: String): MoneyFragment = MoneyFragment().withKey(key)
        fun create(question: QuestionDef): MoneyFragment = MoneyFragment().forQuestion(question)
    }

}
