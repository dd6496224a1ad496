/*
 * Shared harness for the page tests. open builds FormActivity2 for a generated FormDef and keeps
 * its controller so tests can drive the lifecycle. idle and waitFor advance the main looper, and
 * page, view and option find widgets. value and display read what the activity stored for a
 * question id. FakeMediaProvider plays the media store: each insert gets the next id and an output
 * stream to a cache file, and a query returns that file's path.
 */
package info.obvobex.formslib.wizard.ui

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.formslib.R
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.QuestionDef
import info.obvobex.formslib.wizard.FormActivity2
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Opens the native wizard on a form and reads the answers it stores, as FormActivity2 hosts the
 * pages that FormQuestionsAdapter creates.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PagesTestBase {
    /**
     * Both are replaced by each call to open.
     */
    lateinit var activity: FormActivity2
    lateinit var controller: ActivityController<FormActivity2>

    fun open(vararg questions: QuestionDef): FormActivity2 {
        // Set on every open, since other tests may leave it off.
        FormActivity2.forceNativeForms = true
        // The form has id 1 and the title "Form", with the questions in the order given.
        val intent = FormActivity2.intent(RuntimeEnvironment.getApplication(), FormDef(1, "Form", questions.toList()))
        controller = Robolectric.buildActivity(FormActivity2::class.java, intent).setup()
        activity = controller.get()
        idle()
        return activity
    }

    /**
     * With the default 0, only tasks already due run.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds of 10 ms of looper time plus a 10 ms sleep, then the wait fails.
        repeat(200) { if (done()) return; idle(10); Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    fun next() {
        activity.findViewById<Button>(R.id.btnNext)!!.performClick()
        idle()
    }

    fun nextEnabled() = activity.findViewById<Button>(R.id.btnNext)!!.isEnabled

    /**
     * reified lets filterIsInstance use T. Only the page on screen is resumed; its neighbours can
     * exist without being resumed.
     */
    inline fun <reified T : Fragment> page(): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().first { it.isResumed }

    fun <T : View> Fragment.view(id: Int): T = requireView().findViewById<T>(id)!!

    fun value(id: Int) = activity.getQuestionResponseValue(id)

    fun display(id: Int) = activity.getQuestionResponseDisplay(id)

    /** The choice with this text in a list of options, laid out. */
    fun RecyclerView.option(text: String): CompoundButton {
        // Lays the list out 1000 × 5000 so its rows get bound. Each row holds a radio button or a
        // checkbox, and first() throws if no laid-out row has this text.
        measure(0, 0); layout(0, 0, 1000, 5000)
        return (0 until childCount).flatMap { i -> listOf(R.id.item_radio_button, R.id.item_checkbox).mapNotNull { id -> getChildAt(i).findViewById<CompoundButton>(id) } }
            .first { it.text == text }
    }

    /**
     * Every question built here gets the text "Question " plus its id.
     */
    fun question(id: Int, type: String, required: Boolean = false, subtype: String? = null) =
        QuestionDef(id, type, "Question $id", required, subtype)
}

/**
 * The device's media store: each inserted image is written to a file, whose path the DATA column
 * gives.
 */
class FakeMediaProvider : ContentProvider() {
    /**
     * Pre-incremented on insert, so the first id handed out is 1.
     */
    private var lastId = 0L
    /**
     * The file is named after the uri's last segment, which is the id from insert.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, "media-${uri.lastPathSegment}.jpg")
    override fun onCreate() = true
    /**
     * Appends the new id to the uri and routes later output streams opened on it into that id's
     * file.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, ++lastId).also {
        shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file(it)) }
    }
    /**
     * Answers any uri with one DATA row holding the file path, whatever projection is asked for.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(file(uri).path)) }
    /**
     * Reports one updated row without changing anything.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    /**
     * Deletes the id's file and reports 1 only when a file was removed.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun getType(uri: Uri) = "image/jpeg"
}
