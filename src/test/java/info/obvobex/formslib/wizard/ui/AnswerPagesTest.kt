/*
 * Checks how each answer page turns input into a stored value and a display text, read through
 * value(id) and display(id) on forms built by PagesTestBase.open. The tests cover how a required
 * answer gates Next, and text, number and money input. They also cover pickers and checkboxes with
 * search and an "Other" choice, rating and date/time pickers, a description page and a
 * multiple-choice grid.
 */
package info.obvobex.formslib.wizard.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.QuestionColumn
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.models.QuestionOption
import info.obvobex.formslib.models.QuestionRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AnswerPagesTest : PagesTestBase() {

    /**
     * Types into the resumed page, which is the one on screen, then gives the page 300 ms of
     * looper time so any work it posts after a text change runs before the assertions.
     */
    private fun type(text: String) {
        activity.supportFragmentManager.fragments.filterIsInstance<BaseFragment>().first { it.isResumed }
            .view<EditText>(R.id.edtInput).setText(text)
        idle(300)
    }

    @Test
    fun emptyRequiredAnswerKeepsNextOff() {
        // Next follows Q1 in both directions: it turns on when text is typed and off again when
        // the text is cleared.
        open(question(1, "textbox", required = true), question(2, "textbox"))
        assertFalse(nextEnabled())
        type("Ann")
        assertTrue(nextEnabled())
        type("")
        assertFalse(nextEnabled())
    }

    @Test
    fun textNumberAndMoneyAreStored() {
        // The money subtype "USD" becomes the currency label on the page.
        open(question(1, "textbox"), question(2, "number-2"), question(3, "money", subtype = "USD"))
        type("Ann")
        assertEquals("Ann", value(1))
        next()
        type("42")
        assertEquals("42", value(2))
        next()
        val money = page<MoneyFragment>()
        assertEquals("USD", money.view<TextView>(R.id.money_page_currency).text.toString())
        // Grouping separators appear in the field as soon as the text is set. The stored value
        // drops them, while the display keeps the formatted text.
        money.view<EditText>(R.id.edtInput).setText("1234567.5")
        assertEquals("1,234,567.5", money.view<EditText>(R.id.edtInput).text.toString())
        assertEquals("1234567.5", value(3))
        assertEquals("1,234,567.5", display(3))
    }

    @Test
    fun pickerAndCheckboxTakeOptionsSearchAndOther() {
        // The option value "-1" marks the free-text Other choice. It sits mid-list in the picker
        // and last in the checkboxes.
        val other = QuestionOption("-1", "Other")
        // c0 to c20 plus Other make 22 options, so the test narrows the list with search before it
        // picks.
        val colours = (0..20).map { QuestionOption("c$it", "Colour $it") } + other
        open(
            QuestionDef(1, "picker", "Size", questionOptions = listOf(QuestionOption("s", "Small"), other, QuestionOption("l", "Large"))),
            QuestionDef(2, "checkbox", "Colours", questionOptions = colours)
        )
        val picker = page<SingleChoiceFragment>().view<RecyclerView>(R.id.recyclerView)
        picker.option("Large").performClick()
        assertEquals("l" to "Large", value(1) to display(1))
        // Choosing Other replaces Large. Its text is stored wrapped in "||" and displayed as
        // "Other: " plus the text.
        picker.option("Other").performClick()
        page<SingleChoiceFragment>().view<EditText>(R.id.textInput).setText("Huge")
        assertEquals("||Huge||" to "Other: Huge", value(1) to display(1))

        next()
        val checkbox = page<MultipleChoiceFragment>()
        val search = checkbox.view<EditText>(R.id.search_box)
        val list = checkbox.view<RecyclerView>(R.id.recyclerView)
        // The search is case-insensitive, and "colour 13" leaves Colour 13 in the list.
        search.setText("colour 13")
        list.option("Colour 13").performClick()
        // A selection made under an earlier search survives a new search.
        search.setText("other")
        list.option("Other").performClick()
        checkbox.view<EditText>(R.id.textInput).setText("Teal")
        // The checked values are joined by commas in the order they were picked. The display puts
        // each one on its own "  • " line.
        assertEquals("c13,||Teal||", value(2))
        assertEquals("  • Colour 13\n  • Other: Teal", display(2))
    }

    private fun pickDate(page: DateTimeFragment) {
        // Confirms 2024-01-15 in the picker dialog; updateDate's month is zero-based, so 0 is
        // January.
        page.view<TextView>(R.id.txtDate).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun pickTime(page: DateTimeFragment) {
        // Confirms 14:30 in the picker dialog.
        page.view<TextView>(R.id.txtTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(14, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun ratingDateDateTimeAndTimeOfDayAreStored() {
        open(question(1, "rating"), question(2, "date"), question(3, "dateTime"), question(4, "timeOfDay"))
        val bar = page<RatingFragment>().view<RatingBar>(R.id.ratingBar)
        // Calls the listener directly, as a user's change would. Four stars are stored as the
        // whole number "4".
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true)
        assertEquals("4", value(1))
        next()
        pickDate(page<DateFragment>())
        // The value counts Unix seconds: 1705276800 is 2024-01-15 at 00:00 UTC.
        assertEquals("1705276800" to "January 15, 2024", value(2) to display(2))
        next()
        pickDate(page<DateTimeFragment>())
        pickTime(page<DateTimeFragment>())
        // 1705329000 − 1705276800 = 52200, which is the date's seconds plus the 14:30 time of day.
        assertEquals("1705329000" to "January 15, 2024 • 02:30 PM", value(3) to display(3))
        next()
        pickTime(page<TimeOfDayFragment>())
        // A time of day is stored as seconds after midnight: 14 × 3600 + 30 × 60 = 52200. It is
        // shown on a 12-hour clock.
        assertEquals("52200" to "02:30 PM", value(4) to display(4))
    }

    @Test
    fun descriptionShowsAndGridStoresColumnsPerRow() {
        // The description is marked required, yet Next is enabled on it.
        open(
            QuestionDef(1, "description", required = true, descriptionTitle = "Welcome", descriptionBody = "Read this"),
            QuestionDef(2, "grid", "Rate", required = true, subtype = "multiple",
                rows = listOf(QuestionRow(1, "Food"), QuestionRow(2, "Room")),
                columns = listOf(QuestionColumn(1, "Good"), QuestionColumn(2, "Bad")))
        )
        val description = page<DescriptionFragment>()
        assertEquals("Welcome", description.view<TextView>(android.R.id.title).text.toString())
        assertEquals("Read this", description.view<TextView>(R.id.wizard_text_field_desc).text.toString())
        assertTrue(nextEnabled())
        next()
        val grid = page<GridFragment>().view<RecyclerView>(R.id.recyclerView)
        // Measuring and laying out the list makes the RecyclerView create its row views.
        grid.measure(0, 0); grid.layout(0, 0, 1000, 5000)
        // Row 0 is Food, and child 1 is Bad (column id 2). Next stays off because Room is still
        // unanswered.
        grid.getChildAt(0).findViewById<android.view.ViewGroup>(R.id.checkbox_group)!!.getChildAt(1).performClick()
        assertFalse(nextEnabled())
        grid.getChildAt(1).findViewById<android.view.ViewGroup>(R.id.checkbox_group)!!.getChildAt(0).performClick()
        // The value maps each row id to a list of chosen column ids: Food (1) → [2] and Room (2) →
        // [1].
        assertEquals("{\"1\":[2],\"2\":[1]}", value(2))
        // Each row's title is followed by a "\t• " line per chosen column, and a blank line
        // separates the rows.
        assertEquals("Food\n\t• Bad\n\nRoom\n\t• Good\n", display(2))
        assertTrue(nextEnabled())
    }
}
