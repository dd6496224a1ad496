/*
 * Hosts a Flutter form screen and links it to Android over one method channel. onCreate reads the
 * form definition and saved state from intent extras, wraps them with theme colours in a JSON
 * FormExecution, and sends it to Dart as form-fill. Dart then reports progress, completion,
 * cancellation or scan requests back on the same channel. Saves go through the application's forms
 * repository on the main coroutine scope. The pending form id is passed with each save and
 * survives recreation through the saved state bundle, and completion returns an OK result intent
 * to the caller.
 */
package info.obvobex.formslib.wizard

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.util.TypedValue
import android.widget.Toast

import com.google.gson.Gson
import com.scanlibrary.ScanActivity

import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.utils.ImageUtils

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class FlutterFormsActivity : FlutterActivity() {
    companion object {
        const val CHANNEL = "info.obvobex.forms.channel"
        private const val REQUEST_SCAN_DOCUMENT = 200
    }
    /**
     * Channel reply held while the scanner activity runs; it is answered and cleared in
     * onActivityResult.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Created in configureFlutterEngine; every Dart call arrives through it and form-fill goes out
     * on it.
     */
    lateinit var channel: MethodChannel
    lateinit var survey: FormDef
    /**
     * Kept so that a later init call from Dart can resend the same payload.
     */
    private lateinit var formExecutionJson: String
    /**
     * Null when the application doesn't implement FormsModule; the save functions then store
     * nothing.
     */
    internal var formsRepository: FormsRepository? = null
    /**
     * 0 means no pending form is known yet; saveFormInProgress replaces it with the repository's
     * id only while it is 0.
     */
    internal var currentPendingFormId: Long = 0

    private fun initRepo()
    {
        (application as? FormsModule)?.getFormsRepository()?.let {
            formsRepository = it
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v("FlutterFormsActivity", "onCreate")
        // super.onCreate attaches the Flutter engine, which runs configureFlutterEngine, so
        // channel is initialised before the invokeMethod below uses it.
        super.onCreate(savedInstanceState)
        initRepo()
        Log.v("FlutterFormsActivity", "onCreate 2")

        val extras = intent.extras
        val extraForm: FormDef? = extras?.getParcelable("extra_form")
        val extraExternalPhone: ExternalPhone? = extras?.getParcelable("extra_external_phone")
        val extraContactEmail: String? = extras?.getString("extra_contact_email")
        val extraResponses: String? = extras?.getString("extra_responses")
        // getInt returns 0 when the key is absent, so the form opens at page 0 unless a page was
        // passed.
        val pageId: Int = extras?.getInt("extra_current_page") ?: 0

        restoreCurrentPendingFormId(savedInstanceState)

        // Without a FormDef there is nothing to show, so the activity closes without sending
        // form-fill.
        if (extras == null || extraForm == null) {
            Toast.makeText(this, "No survey passed", Toast.LENGTH_LONG).show()
            finish()
        } else {
            survey = extraForm

            // Colours are sent as #RRGGBB strings, and userResponses and currentPage carry the
            // saved answers and page from the intent to Dart.
            val formExecution=FormExecution(
                    primaryColour = toHexColor(fetchColor(R.attr.colorPrimary)),
                    accentColour = toHexColor(fetchColor(R.attr.colorAccent)),
                    selectedColour = toHexColor(Color.WHITE),
                    formData = survey,
                    externalPhone = extraExternalPhone,
                    contactEmail = extraContactEmail,
                    userResponses = extraResponses,
                    currentPage = pageId)

            formExecutionJson = Gson().toJson(formExecution, FormExecution::class.java)
            channel.invokeMethod("form-fill", formExecutionJson)
        }
    }

    /**
     * The intent's id takes priority; the saved bundle is read only when the intent has none or
     * gives 0, since getLong defaults to 0 for a missing key.
     */
    private fun restoreCurrentPendingFormId(savedInstanceState: Bundle?)
    {
        val extras = intent.extras
        if (extras!=null) {
            currentPendingFormId = extras.getLong("extra_pending_form_id", 0)
        }
        if (currentPendingFormId == 0L)
        {
            if (savedInstanceState!=null) {
                currentPendingFormId =
                    savedInstanceState.getLong("extra_pending_form_id", 0)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so that a recreated activity still passes the pending form id created by an earlier
        // progress save.
        outState.putLong("extra_pending_form_id",currentPendingFormId)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Runs after onCreate whenever there is saved state, so the bundle value replaces the one
        // chosen in restoreCurrentPendingFormId.
        currentPendingFormId=savedInstanceState.getLong("extra_pending_form_id",0)
    }

    private fun toHexColor(color: Int): String {
        // Masking with 0xFFFFFF drops the alpha byte: 0xFF3F51B5 gives #3F51B5, and a colour of 0
        // gives #000000.
        return String.format("#%06X", 0xFFFFFF and color)
    }

    private fun fetchColor(colorAttr: Int): Int {

        val typedValue = TypedValue()
        // Resolves one attribute against the activity theme; getColor falls back to 0 if it isn't
        // defined, and the TypedArray is recycled after reading.
        val typedArray = obtainStyledAttributes(typedValue.data, intArrayOf(colorAttr))
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        return color
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        channel = MethodChannel(flutterEngine.dartExecutor, CHANNEL)
        // Each call is answered once: immediately with success or notImplemented, or for
        // scan-document later in onActivityResult.
        channel.setMethodCallHandler { call, result ->
            Log.v("FlutterFormsActivity", "Received method" + call.method)
            when (call.method) {
                "form-result" -> {
                    // The cast throws if the argument isn't a String, and JSONObject throws if the
                    // string isn't a JSON object.
                    val responses = call.arguments as String
                    Log.v("FlutterFormsActivity", "Received form results from Flutter: $responses")
                    // Work, client, user and location come from the launching intent, not from
                    // Dart; missing keys give null.
                    val workId = intent.extras?.getString("extra_work_id")
                    val clientId = intent.extras?.getString("extra_client_id")
                    val user = intent.extras?.getString("extra_user")
                    val location: Location? = intent.extras?.getParcelable("extra_location")


                    this.let {
                        Log.v("FlutterFormsActivity", "workId: $workId clientId: $clientId user: $user location: $location")

                        val savedJson = JSONObject(responses)
                        // Null only when the intent has no extras; otherwise getLong gives 0 for a
                        // missing key.
                        val jobId = intent.extras?.getLong("extra_job_id")
                        // launch only schedules the save on the main thread, so setResult, success
                        // and finish below run without waiting for it; the save reads survey and
                        // currentPendingFormId when it runs.
                        MainScope().launch {
                            saveFormResult(
                                savedJson.toString(), this@FlutterFormsActivity, jobId
                            )
                        }
                        val resultJson = JSONObject(responses)

                        // The responses go back as a string after the FormResponseJson builder
                        // adds the work id, client, user, location and image properties, together
                        // with the form, its id, name, a timestamp and the pending form id.
                        val intentData = Intent()
                            .putExtra("extra_form", survey)
                            .putExtra("extra_responses",
                                FormResponseJson(resultJson).
                                    addWorkId(workId).
                                    addClient(clientId).
                                    addUser(user).
                                    addGps(location).
                                    addImageProps(this).
                                    toString())
                            .putExtra("id", survey.id)
                            .putExtra("name", survey.title)
                            .putExtra("timestamp", System.currentTimeMillis())
                            .putExtra("extra_pending_form_id", currentPendingFormId)


                        setResult(Activity.RESULT_OK, intentData)

                        result.success(true)
                        finish()
                    }
                }
                "form-in-progress" -> {
                    val responses = call.arguments as String
                    val resultJson = JSONObject(responses)
                    // Stays null only without extras; with extras a missing key reads as 0.
                    var jobId:Long?=null
                    val extras = intent.extras
                    if (extras!=null) {
                        jobId = extras.getLong("extra_job_id")
                    }
                    // getInt throws JSONException when current_page is absent, so Dart must send
                    // it with every progress call.
                    val currentPage= resultJson.getInt("current_page")
                    Log.d("form-in-progress","JSON string: $resultJson")
                    Log.d("form-in-progress","JobId=$jobId PendingFormId=$currentPendingFormId")
                    // The first save may set currentPendingFormId to the new record's id, so later
                    // progress saves and the final result pass that id.
                    MainScope().launch {
                        saveFormInProgress(resultJson.toString(),
                                this@FlutterFormsActivity,currentPage,jobId)
                    }
                    result.success(true)
                }
                "form-cancel" -> {
                    Log.v("FlutterFormsActivity", "Form canceled from Flutter: "+ call.arguments)
                    // No result data goes back on cancel, and nothing is saved here.
                    setResult(Activity.RESULT_CANCELED)
                    result.success(true)
                    finish()
                }
                "scan-document" -> {
                    Log.v("FlutterFormsActivity", "Request to scan document from Flutter: "+ call.arguments)
                    // The reply is kept instead of answered here; onActivityResult later sends the
                    // scanned path or null.
                    pendingResult = result
                    val intentScan = Intent(this, ScanActivity::class.java).apply {
                            putExtra("selectContent", 4)
                        }
                    startActivityForResult(intentScan,
                        REQUEST_SCAN_DOCUMENT
                    )
                }
                "init" -> {
                    Log.v("FlutterFormsActivity", "Sending object to Flutter")
                    // Sends the same FormExecution wrapper as onCreate, with colours, saved
                    // responses and page.
                    channel.invokeMethod("form-fill", formExecutionJson)
                    result.success(true)
                }
                else -> {
                    // Unknown method names tell Dart the call isn't handled.
                    result.notImplemented()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes only reach the super call.
        when (requestCode) {
            REQUEST_SCAN_DOCUMENT -> {
                val extras = data?.extras
                // An OK result with a Uri answers Flutter with the file path. A cancelled scan, or
                // one with no Uri, answers null.
                var path: String? = null
                if (resultCode == Activity.RESULT_OK && extras != null) {
                    // as? yields null when the extra is missing or isn't a Uri.
                    val uri = extras.getParcelable<Parcelable>("scannedResult") as? Uri
                    if (uri != null) {
                        path = ImageUtils.getRealPathFromUri(this, uri)
                    }
                }
                pendingResult?.success(path)
                // Cleared after every answer, so a later scan cannot answer this call.
                pendingResult = null
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
