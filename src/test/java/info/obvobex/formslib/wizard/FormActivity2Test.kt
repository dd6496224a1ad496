/*
 * Runs the native wizard end to end through CustomFormActivity with forceNativeForms on. One test
 * fills a six-question form page by page, reviews it and submits it. The other leaves halfway,
 * keeps a draft and reopens that draft. Question pages are ViewPager2 fragments found by the tag
 * "f" plus the question id, and the review page uses id -1. After each UI action, idle advances
 * the main looper by 500 ms so posted and delayed work runs. waitUntil polls for background work
 * such as saving the signature or the draft.
 */
package info.obvobex.formslib.wizard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import info.obvobex.formslib.R
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.signatureView.SignatureView
import info.obvobex.formslib.wizard.ui.FakeMediaProvider
import info.obvobex.surveyapp.CustomFormActivity
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormEntity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FormActivity2Test {
    /**
     * Q1 and Q2 are required. skipLogic sends the answer "n" on Q2 to question 4, and
     * visibilityCondition shows Q4 only when Q2's answer equals "y". Q5 is optional, and Q6 is a
     * signature.
     */
    private val formJson = """{"id": 7, "title": "Visit", "questions": [
        {"id": 1, "type": "textbox", "text": "Name", "required": true},
        {"id": 2, "type": "picker", "text": "Has a car?", "required": true,
         "questionOptions": [{"value": "y", "display": "Yes"}, {"value": "n", "display": "No"}],
         "skipLogic": [{"optionValue": "n", "toQuestionId": 4}]},
        {"id": 3, "type": "number-2", "text": "How many cars?"},
        {"id": 4, "type": "checkbox", "text": "Colours",
         "questionOptions": [{"value": "r", "display": "Red"}, {"value": "b", "display": "Blue"}],
         "visibilityCondition": {"questionId": 2, "answerValue": "y", "condition": "equals"}},
        {"id": 5, "type": "textbox", "text": "Notes"},
        {"id": 6, "type": "signature", "text": "Signature"}]}"""
    /**
     * Parsed once per test instance; the !! fails if generateForm returns null.
     */
    private val form = FormDef.generateForm(formJson)!!

    private val app = RuntimeEnvironment.getApplication() as SurveyApp
    private val pendingForms = AppDb.getInstance(app).pendingFormDao()
    private lateinit var activity: FormActivity2
    /**
     * These getters look the views up on whatever activity is current, so they keep working after
     * open replaces it.
     */
    private val pager get() = activity.findViewById<ViewPager2>(R.id.mPager)!!
    private val next get() = activity.findViewById<Button>(R.id.btnNext)!!

    @Before
    fun setUp() {
        app.client = "acme"
        app.user = "ann"
        onIo { AppDb.getInstance(app).formDao().insert(listOf(FormEntity(7, "acme", "Visit", null, null, null, formJson))) }
        // CustomFormActivity is built and assigned as a FormActivity2 in open, so with this flag
        // on it runs the native wizard.
        FormActivity2.forceNativeForms = true
        open(CustomFormActivity.intent(app, form))
    }

    /**
     * Replaces the current activity, then runs start-up work so the first page exists before the
     * test touches it.
     */
    private fun open(intent: android.content.Intent) {
        activity = Robolectric.buildActivity(CustomFormActivity::class.java, intent).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** The page of the question with this id; pages are tagged by the adapter's item id. */
    private fun page(questionId: Int) = activity.supportFragmentManager.findFragmentByTag("f$questionId")!!.requireView()

    /**
     * The !! turns a missing view into a test failure right here.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * position is a child index among rows already laid out, not an adapter position.
     */
    private fun <T : View> RecyclerView.row(position: Int, id: Int): T = getChildAt(position).v(id)

    private fun goNext() {
        next.performClick()
        idle()
    }

    /**
     * Runs the block on a new thread and joins it. The !! means the block must not return null.
     */
    private fun <T> onIo(block: () -> T): T {
        var result: T? = null
        thread { result = block() }.join()
        return result!!
    }

    /**
     * Up to 100 tries of a 20 ms sleep plus 500 ms of looper time. It never throws, so the
     * assertions that follow catch a timeout.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(100) { if (!done()) { Thread.sleep(20); idle() } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the review page decodes the signature image
    fun aFormIsFilledPageByPageReviewedAndSubmitted() {
        // The action bar shows the form's title.
        assertEquals("Visit", activity.supportActionBar?.title)
        // Next stays off while the required Q1 is empty.
        assertFalse(next.isEnabled)
        page(1).v<EditText>(R.id.edtInput).setText("Ann")
        idle()
        assertTrue(next.isEnabled)
        goNext()

        assertEquals(1, pager.currentItem)
        assertFalse(next.isEnabled)
        // Row 1 is "No", as the options are listed Yes then No.
        page(2).v<RecyclerView>(R.id.recyclerView).row<RadioButton>(1, R.id.item_radio_button).performClick()
        idle()
        goNext()

        // "No" skips the number question, and the checkbox question shows only for "Yes".
        assertEquals(2, pager.currentItem)
        // The page after Q2 is Q5, so pager index 2 shows "Notes".
        assertEquals("Notes", page(5).v<TextView>(android.R.id.title).text.toString())
        // Q5 is optional, so Next works on an empty answer.
        goNext()

        // Saving the signature inserts an image into the media store, served here by
        // FakeMediaProvider, and needs read permission.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val pad = page(6).v<SignatureView>(R.id.signatureView)
        // One stroke from (10, 10) to (80, 40). The image is saved in the background, so the test
        // polls until Q6 has a display value.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 80f, 40f, 0))
        waitUntil { activity.getQuestionResponseDisplay(6) != null }
        // A signature's display value is the saved file's path.
        val signature = activity.getQuestionResponseDisplay(6)!!
        goNext()

        val review = page(-1).v<RecyclerView>(android.R.id.list)
        // Only answered questions get a review row: Q3 was skipped, Q4 was hidden and Q5 was left
        // empty.
        val rows = (0 until review.childCount).map {
            review.row<TextView>(it, R.id.review_item_title).text.toString() + "=" +
                    review.row<TextView>(it, R.id.review_item_value).text
        }
        assertEquals(listOf("Name=Ann", "Has a car?=No", "Signature=$signature"), rows)
        // The signature row also shows the saved image, which is why this test needs native
        // graphics.
        assertNotNull(review.row<ImageView>(2, R.id.review_item_image).drawable)
        assertEquals(activity.getString(R.string.finish), next.text.toString())

        // On the review page Next submits and asks for confirmation; the positive button confirms.
        goNext()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The picker answer is stored as its value "n", not "No", and the signature's response is
        // its file path.
        val responses = JSONObject(shadowOf(activity).resultIntent.getStringExtra("extra_responses")!!)
        assertEquals(7, responses.getLong("id"))
        val stack = responses.getJSONArray("responseStack")
        assertEquals(listOf(1 to "Ann", 2 to "n", 6 to signature), (0 until stack.length()).map {
            stack.getJSONObject(it).getInt("id") to stack.getJSONObject(it).getString("response")
        })
    }

    @Test
    fun leavingHalfWayKeepsADraftThatReopensAtTheSamePage() {
        page(1).v<EditText>(R.id.edtInput).setText("Ann")
        idle()
        goNext()
        // Back asks for confirmation, and the positive button leaves while keeping a draft.
        activity.onBackPressed()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)!!.performClick()
        waitUntil { onIo { pendingForms.selectPendingFormForUser("acme", "ann") }.isNotEmpty() }

        val draft = onIo { pendingForms.selectPendingFormForUser("acme", "ann") }.first()
        // Position 1 is the pager index the user had reached.
        assertEquals(1, draft.position)
        // The draft's form JSON, answers and page are passed back in, so the reopened wizard
        // restores both the page and the typed text.
        open(CustomFormActivity.intent(app, FormDef.generateForm(draft.formJsonStr)!!, answers = draft.response, currentPage = draft.position))
        assertEquals(1, pager.currentItem)
        assertEquals("Ann", page(1).v<EditText>(R.id.edtInput).text.toString())
    }
}
