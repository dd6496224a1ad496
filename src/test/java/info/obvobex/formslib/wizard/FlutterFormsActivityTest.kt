package info.obvobex.formslib.wizard

import android.app.Activity
import android.app.Application
import info.obvobex.formslib.models.FormDef
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FlutterFormsActivityTest {

    /** Answers of the Dart side's calls, as the handler gives them. */
    private class Answer : MethodChannel.Result {
        var success: Any? = null
        override fun success(result: Any?) { success = result }
        override fun notImplemented() {}
    }

    private fun startForm(): Pair<FlutterFormsActivity, io.flutter.embedding.engine.dart.DartExecutor> {
        val app = RuntimeEnvironment.getApplication()
        FormActivity2.init(app)
        val intent = FormActivity2.intent(app, FormDef(7, "Visit", emptyList()), workId = "w1", user = "ann")
        val activity = Robolectric.buildActivity(FlutterFormsActivity::class.java, intent).setup().get()
        return activity to FlutterEngineCache.getInstance().get("forms-flutter").dartExecutor
    }

    @Test
    fun formResultFromFlutterReturnsTheAnswers() {
        val (activity, dart) = startForm()
        val fill = dart.sent(FlutterFormsActivity.CHANNEL).single()
        assertEquals("form-fill", fill.method)
        assertEquals(7, JSONObject(fill.arguments as String).getJSONObject("formData").getInt("id"))

        val answer = Answer()
        dart.deliver(FlutterFormsActivity.CHANNEL,
            MethodCall("form-result", "{\"id\":7,\"name\":\"Visit\",\"responseStack\":[]}"), answer)

        assertEquals(true, answer.success)
        assertTrue(activity.isFinishing)
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(7L, result.resultIntent.getLongExtra("id", 0))
        val responses = JSONObject(result.resultIntent.getStringExtra("extra_responses")!!)
        assertEquals("w1", responses.getString("workId"))
        assertEquals("ann", responses.getString("user"))
    }

    @Test
    fun formCancelFromFlutterClosesWithoutAnswers() {
        val (activity, dart) = startForm()
        val answer = Answer()
        dart.deliver(FlutterFormsActivity.CHANNEL, MethodCall("form-cancel", null), answer)
        assertEquals(true, answer.success)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
