/*
 * Runs FlutterFormsActivity under Robolectric and plays the Dart side of its method channel
 * through the executor of the engine cached as "forms-flutter". setUp stores a form in the
 * database, builds the launch intent with native forms switched off, checks that the intent
 * targets FlutterFormsActivity, and then starts the activity. Messages the activity sends are read
 * back from dart.sent. Calls from Dart go in through fromDart, and every answer is collected in
 * replies. The tests cover the initial form-fill message, drafts saved from form-in-progress,
 * finishing with a result or a cancel, and the document-scan round trip.
 */
package info.obvobex.formslib.wizard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.scanlibrary.ScanActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.CustomFormActivity
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormEntity
import info.obvobex.surveyapp.db.PendingFormEntity
import org.json.JSONObject
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterFormsActivityTest {
    /**
     * One textbox question in form 9. The same JSON is stored in the database and parsed for the
     * launch intent.
     */
    private val formJson = """{"id": 9, "title": "Stop", "questions": [{"id": 1, "type": "textbox", "text": "Name"}]}"""
    private val app = RuntimeEnvironment.getApplication() as SurveyApp
    private lateinit var activity: FlutterFormsActivity
    /**
     * A getter, so each use looks up the cached engine again; the !! fails the test if the
     * activity never cached it.
     */
    private val dart get() = FlutterEngineCache.getInstance().get("forms-flutter")!!.dartExecutor
    /**
     * Holds every answer to a fromDart call, in order; notImplemented is recorded as that string.
     */
    private val replies = mutableListOf<Any?>()

    @Before
    fun setUp() {
        // Set before the activity starts, because drafts are later looked up by this client and
        // user.
        app.client = "acme"
        app.user = "ann"
        // Runs the insert on a worker thread and joins it, so the form row exists before the
        // activity is created.
        thread { AppDb.getInstance(app).formDao().insert(listOf(FormEntity(9, "acme", "Stop", null, null, null, formJson))) }.join()
        // With native forms off, CustomFormActivity.intent chooses the Flutter activity, as the
        // next assertion checks.
        FormActivity2.forceNativeForms = false
        // workId "w1" must come back inside the result's extra_responses.
        val intent = CustomFormActivity.intent(app, FormDef.generateForm(formJson)!!, workId = "w1")
        assertEquals(FlutterFormsActivity::class.java.name, intent.component?.className)
        activity = Robolectric.buildActivity(FlutterFormsActivity::class.java, intent).setup().get()
    }

    private fun fromDart(method: String, arguments: Any?) {
        dart.deliver(FlutterFormsActivity.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun notImplemented() { replies.add("not implemented") }
        })
    }

    @Test
    fun theFormIsSentToFlutter() {
        // single() also checks that exactly one message went out at start-up.
        val sent = dart.sent(FlutterFormsActivity.CHANNEL).single()
        assertEquals("form-fill", sent.method)
        // The arguments are one JSON string, and the form sits under "formData".
        val formData = JSONObject(sent.arguments as String).getJSONObject("formData")
        assertEquals(9, formData.getLong("id"))
        assertEquals("textbox", formData.getJSONArray("questions").getJSONObject(0).getString("type"))

        // The Dart side asking again gets an answer and the same form execution
        fromDart("init", null)
        // init is answered with true.
        assertEquals(listOf<Any?>(true), replies)
        // drop(1) skips the start-up message, so what remains is the resend, whose argument string
        // must equal the first one exactly.
        assertEquals(listOf("form-fill" to sent.arguments), dart.sent(FlutterFormsActivity.CHANNEL).drop(1).map { it.method to it.arguments })
    }

    @Test
    fun formInProgressStoresADraft() {
        // The arguments are a JSON string. current_page becomes the draft's position.
        fromDart("form-in-progress", """{"current_page": 1, "responseStack": [{"id": 1, "response": "Ann"}]}""")

        // The draft is saved asynchronously, so the loop below tries up to 100 times, each time
        // running the main looper, sleeping 20 ms and querying on a worker thread. It stops
        // querying once a draft is found.
        val pendingForms = AppDb.getInstance(app).pendingFormDao()
        var drafts = emptyList<PendingFormEntity>()
        repeat(100) {
            if (drafts.isEmpty()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                thread { drafts = pendingForms.selectPendingFormForUser("acme", "ann") }.join()
            }
        }
        // single() also checks that only one draft exists for this user.
        assertEquals(1, drafts.single().position)
        // The response column keeps the JSON that Dart sent, responseStack included.
        assertEquals("Ann", JSONObject(drafts.single().response).getJSONArray("responseStack").getJSONObject(0).getString("response"))
    }

    @Test
    fun formResultFinishesWithTheAnswers() {
        fromDart("form-result", """{"responseStack": [{"id": 1, "type": "textbox", "response": "Ann", "responseDisplay": "Ann"}]}""")

        // No looper idling is needed: form-result finishes the activity before fromDart returns.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // The form id travels in the "id" extra, and the answers travel as a JSON string in
        // "extra_responses".
        assertEquals(9, result.getLongExtra("id", -1))
        val responses = JSONObject(result.getStringExtra("extra_responses")!!)
        assertEquals("w1", responses.getString("workId"))
        assertEquals("Ann", responses.getJSONArray("responseStack").getJSONObject(0).getString("response"))
    }

    @Test
    fun formCancelFinishesCanceled() {
        // Cancel both replies true and finishes with RESULT_CANCELED.
        fromDart("form-cancel", null)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(listOf<Any?>(true), replies)
    }

    @Test
    fun aScannedDocumentIsAnsweredWithItsPath() {
        // The call opens ScanActivity for a result instead of answering at once; the answer comes
        // only when that result arrives.
        fromDart("scan-document", null)
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component?.className)
        // The selectContent extra must be 4.
        assertEquals(4, scan.intent.getIntExtra("selectContent", 0))

        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("scannedResult", Uri.parse("file:///cache/scan_1.jpg")))
        assertEquals(listOf<Any?>("/cache/scan_1.jpg"), replies)

        // A cancelled scan answers null
        fromDart("scan-document", null)
        // A cancelled scan has no data, and the reply is null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Any?>("/cache/scan_1.jpg", null), replies)
    }
}
