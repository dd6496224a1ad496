/*
 * Watches an amount field, regroups the whole part after each edit, writes it back only when it
 * differs from the text, and reports the grouped and plain text to the callback each time.
 */
package info.obvobex.formslib.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import info.obvobex.formslib.models.QuestionDef

/**
 * Groups the whole part of the typed amount in thousands ("1234567.5" shows as "1,234,567.5") and
 * reports the shown text with the plain number ("1234567.5").
 */
class ThousandSeparatorTextWatcher(
    private val input: EditText,
    private val question: QuestionDef,
    private val responseCallback: (display: String, value: String?) -> Unit
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val value = s.toString().replace(",", "")
        val dot = value.indexOf('.')
        val whole = if (dot < 0) value else value.substring(0, dot)
        // "1234567" reversed is "7654321", chunked into "765", "432", "1", joined as "765,432,1"
        // and reversed back to "1,234,567".
        val display = whole.reversed().chunked(3).joinToString(",").reversed() +
                (if (dot < 0) "" else value.substring(dot))
        if (display != s.toString()) {
            // setText would call afterTextChanged again, so the watcher is detached while the text
            // is replaced; the cursor then goes to the end.
            input.removeTextChangedListener(this)
            input.setText(display)
            input.setSelection(display.length)
            input.addTextChangedListener(this)
        }
        // Called after every edit, even when the text was not rewritten.
        responseCallback(display, value)
    }
}
