/*
 * Runs a paged questionnaire. It reads a form definition and any earlier answers from the
 * launching intent, builds or parses a FormResponse, and hands both to a FormViewModel that
 * decides which questions are visible and how the navigation buttons look. The activity observes
 * the view model's LiveData to drive the ViewPager2 adapter, the progress bar and the Next/Prev
 * buttons, and each page change flows back into the view model and starts a background save
 * through FormsRepository. currentPendingFormId links those saves: it comes from the intent or
 * saved state, is passed to every store call, and is replaced by any non-zero id the repository
 * returns. On submit the answers are stored as completed and returned with RESULT_OK, and the
 * companion builds the launch intent, routing a form to a Flutter screen when all its question
 * types are in a fixed list.
 */
package info.obvobex.formslib.wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.Gson
import info.obvobex.formslib.R
import info.obvobex.formslib.models.ExternalJobContact
import info.obvobex.formslib.models.ExternalPhone
import info.obvobex.formslib.models.FormDef
import info.obvobex.formslib.models.FormResponse
import info.obvobex.formslib.models.FormResponseJson
import info.obvobex.formslib.models.LocationResponse
import info.obvobex.formslib.repository.FormsModule
import info.obvobex.formslib.repository.FormsRepository
import info.obvobex.formslib.signatureView.SignatureCallbacks
import info.obvobex.formslib.ui.VehicleType
import info.obvobex.formslib.wizard.model.ModelCallbacks
import info.obvobex.formslib.wizard.model.Page
import info.obvobex.formslib.wizard.model.RequestPermissionListener
import info.obvobex.formslib.wizard.ui.PageFragmentCallbacks
import info.obvobex.formslib.wizard.ui.RequestPermissionHandler
import info.obvobex.formslib.wizard.ui.ReviewFragment
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import kotlinx.android.synthetic.main.activity_form.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.json.JSONObject

open class FormActivity2 : AppCompatActivity(), ModelCallbacks, PageFragmentCallbacks,
    RequestPermissionHandler, ReviewFragment.Callbacks, SignatureCallbacks {

    /**
     * Assigned in onCreate before setUpViewModel runs, because the visibleQuestions observer
     * registered there calls setQuestions on it.
     */
    private lateinit var formQuestionsAdapter: FormQuestionsAdapter

    /**
     * Set through setRequestPermissionListener; onRequestPermissionsResult forwards results to it,
     * and while it is null results stop after the super call.
     */
    private var requestPermissionListener: RequestPermissionListener? = null
    /**
     * Only assigned when the intent carries a FormDef, yet the page listener, back handling, saves
     * and page callbacks all read it, so they depend on onCreate having taken that path.
     */
    private lateinit var viewModel: FormViewModel
    /**
     * Stays null when the Application does not implement FormsModule; storeFormInProgressState
     * then yields null and nothing is stored.
     */
    private var formsRepository: FormsRepository? = null
    /**
     * Id of the stored in-progress entry, with 0 meaning none yet; it is passed to every
     * storeFormInProgress call so repeated saves carry the same id.
     */
    private var currentPendingFormId: Long = 0L

    /**
     * Set once the answers are submitted; a subclass then drops its draft.
     */
    protected var finishCorrectly = false

    /**
     * The as? cast leaves formsRepository null instead of throwing when the application class is
     * not a FormsModule.
     */
    private fun initRepo() {
        (application as? FormsModule)?.also {
            formsRepository = it.formsRepository
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        initRepo()
        setContentView(R.layout.activity_form)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Cancelled is the default result, so backing out or closing on a missing form reports
        // RESULT_CANCELED; only finishAndReturnResult replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED)

        val extras = intent.extras
        val formDef: FormDef? = extras?.getParcelable(EXTRA_FORM)

        // Runs before the form check so any save made later in this instance already has the known
        // entry id.
        restoreCurrentPendingFormId(savedInstanceState)

        if (extras != null && formDef != null) {

            supportActionBar?.title = formDef.title

            // -1 when the caller sent no page; the value goes unchanged to the view model factory.
            val currentPage = extras.getInt(EXTRA_CURRENT_PAGE, -1)
            val responsesStr = extras.getString(EXTRA_RESPONSES)
            val contactEmailAutofill = extras.getString(EXTRA_CONTACT_EMAIL)
            // A missing or wrongly typed extra falls back to CAR.
            val vehicleType = extras.getSerializable(EXTRA_VEHICLE_TYPE) as? VehicleType ?: VehicleType.CAR
            val externalPhone: ExternalPhone? = extras.getParcelable(EXTRA_EXTERNAL_PHONE)
            val externalJobContactList = extras.getParcelableArrayList<ExternalJobContact>(EXTRA_EXTERNAL_JOB_CONTACT_LIST)

            //check if a response exists already
            val formResponse = generateResponse(responsesStr, extras, formDef)

            // Created before setUpViewModel because the view model observers write into this
            // adapter as soon as they are registered.
            formQuestionsAdapter = FormQuestionsAdapter(this, externalPhone, vehicleType, externalJobContactList)
            mPager.adapter = formQuestionsAdapter

            //listen for visible questions

            viewModel = setUpViewModel(formDef,
                currentPage, formResponse, externalPhone, contactEmailAutofill, externalJobContactList, vehicleType)

            // When the pager index equals getQuestionStackSize the tap opens the submit
            // confirmation instead of moving; with a size of 5, taps on items 0 to 4 advance by
            // one and a tap on item 5 asks to submit.
            btnNext.setOnClickListener {

                val formMaxPage = viewModel.getQuestionStackSize()

                if (mPager.currentItem == formMaxPage) {
                    showFinishAlertDialog()
                } else {
                    mPager.currentItem = mPager.currentItem + 1
                }
            }

            // The resulting page change reaches pageListener, which updates the view model and
            // saves progress, the same as a forward move.
            btnPrev.setOnClickListener {
                mPager.currentItem = mPager.currentItem - 1
            }
        } else {
            // Without a form there is nothing to show, so the activity closes with the cancelled
            // result set above.
            finish()
        }
    }

    /**
     * The intent's id wins; saved state is only read when the intent gives 0, so a recreated
     * activity that was launched without an id still finds the id created by an earlier save.
     */
    private fun restoreCurrentPendingFormId(savedInstanceState: Bundle?) {
        intent.extras?.also { extras ->
            currentPendingFormId = extras.getLong(EXTRA_PENDING_FORM_ID, 0L)
        }

        if (currentPendingFormId == 0L) {
            savedInstanceState?.also { bundle ->
                currentPendingFormId = bundle.getLong(EXTRA_PENDING_FORM_ID, 0L)
            }
        }
    }

    /**
     * Keeps the entry id across recreation so saves after a restart pass the same id.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(EXTRA_PENDING_FORM_ID, currentPendingFormId)
    }

    /**
     * Runs after onCreate and overwrites the id chosen by restoreCurrentPendingFormId with the
     * saved one, even when the intent held a non-zero id.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentPendingFormId = savedInstanceState.getLong(EXTRA_PENDING_FORM_ID, 0L)
    }

    /**
     * Earlier answers passed as JSON are parsed with Gson and used as they are; otherwise a fresh
     * FormResponse is built from the intent's ids, user and location, with absent vehicle and POI
     * ids read as 0 by getLong.
     */
    private fun generateResponse(responses: String?, extras: Bundle, formDef: FormDef): FormResponse {
        return if (responses != null) {
            Gson().fromJson(responses, FormResponse::class.java)
        } else {
            val workId = extras.getString(EXTRA_WORK_ID)
            val clientId = extras.getString(EXTRA_CLIENT_ID)
            val user = extras.getString(EXTRA_USER)
            val location = extras.getParcelable<Location>(EXTRA_LOCATION)
            val vehicleId = extras.getLong(EXTRA_VEHICLE_ID)
            val poiId = extras.getLong(EXTRA_POI_ID)

            val formId = formDef.id
            val formName = formDef.title

            // A null location leaves the response without one; otherwise latitude, longitude,
            // accuracy and fix time are copied across.
            val loc = location?.let {
                LocationResponse(
                    location.latitude,
                    location.longitude,
                    location.accuracy,
                    location.time
                )
            }

            FormResponse(formId, formName, clientId, user, workId, 0, loc, vehicleId = vehicleId, poiId = poiId)
        }
    }

    /**
     * The negative button only closes the dialog, leaving the user on the last page with nothing
     * saved as completed.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun showFinishAlertDialog() {
        alert {
            messageResource = R.string.submit_confirm_message
            positiveButton(R.string.submit_confirm_button) { finishAndReturnResult() }
            negativeButton(android.R.string.cancel) { }
        }.show()
    }

    /**
     * Runs on the main dispatcher and suspends only while the repository stores on IO, so
     * setResult and finish run on the main thread after the store returns. The id from that store
     * (null without a repository) goes into the result intent, and finishCorrectly is set before
     * finish so it is already true during teardown.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun finishAndReturnResult() {
        MainScope().launch {
            val pendingFormId = storeFormInProgressState(true)
            val resultIntent = viewModel.getResultIntent(pendingFormId)
            setResult(Activity.RESULT_OK, resultIntent)
            finishCorrectly = true
            finish()
        }
    }

    /**
     * ViewModelProvider scoped to this activity returns the existing view model after a
     * configuration change, so the factory and its arguments only matter when no instance exists
     * yet.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setUpViewModel(
        formDef: FormDef,
        currentPage: Int,
        formResponse: FormResponse,
        externalPhone: ExternalPhone?,
        contactEmailAutofill: String?,
        externalJobContactList: ArrayList<ExternalJobContact>?,
        vehicleType: VehicleType
    ): FormViewModel {
        val viewModelFactory = FormViewModelFactory(formDef, currentPage,
            formResponse, externalPhone, contactEmailAutofill, externalJobContactList, vehicleType)
        val viewModel = ViewModelProvider(this, viewModelFactory)
            .get(FormViewModel::class.java)

        viewModel.visibleQuestions.observe(this, Observer { questionDefs ->
            //whenever this changes we need to add or remove pages and visible fields
            formQuestionsAdapter.setQuestions(questionDefs)
        })

        // Each state sets the enabled flag, label and tint together: ENABLED gives an accent Next,
        // DISABLED a grey inactive Next, and FINISHED a green Finish that stays enabled so the tap
        // still reaches the submit check in btnNext's listener.
        viewModel.nextButtonState.observe(this, Observer { state ->
            when (state) {

                ButtonState.ENABLED -> {
                    val color = ContextCompat.getColor(this, R.color.colorAccent)

                    btnNext.apply {
                        isEnabled = true
                        setText(R.string.next)
                        backgroundTintList = ColorStateList.valueOf(color)
                    }
                }
                ButtonState.DISABLED -> {
                    val color = ContextCompat.getColor(this, R.color.very_light_gray_opaque)

                    btnNext.apply {
                        isEnabled = false
                        setText(R.string.next)
                        backgroundTintList = ColorStateList.valueOf(color)
                    }
                }
                ButtonState.FINISHED -> {
                    val color = ContextCompat.getColor(this, R.color.review_green)

                    btnNext.apply {
                        isEnabled = true
                        setText(R.string.finish)
                        backgroundTintList = ColorStateList.valueOf(color)
                    }
                }
            }
        })

        // Any state other than ENABLED disables Prev.
        viewModel.prevButtonState.observe(this, Observer { state ->
            btnPrev.isEnabled = state == ButtonState.ENABLED
        })

        // Progress always follows the view model, but the pager is moved only when its item
        // differs; a page turn by the user sets the view model through pageListener, this observer
        // then sees equal values and stops, so the two never bounce.
        viewModel.currentPage.observe(this, Observer {
            setMainProgress(it, viewModel.getQuestionStackSize())
            val pagerPage = mPager.currentItem
            if (it != pagerPage) {
                //if different then set
                mPager.currentItem = it
            }
        })

        return viewModel
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun setMainProgress(position: Int, formMaxPage: Int) {
        mainProgress.max = formMaxPage

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mainProgress.interpolator = AccelerateDecelerateInterpolator()
            mainProgress.setProgress(position, true)
        } else {
            mainProgress.setProgress(position)
        }

        val progPercent = position * 100 / formMaxPage
        txtMainProgress.text = "$progPercent%"
    }

    /**
     * With a job id in the intent the draft is saved and the screen closes without asking; with no
     * job id (read as the -1 default) a warning dialog asks first and saves only on confirmation.
     */
    override fun onBackPressed() {
        val extras = intent.extras
        val jobId = extras?.getLong(EXTRA_JOB_ID, -1L)

        if (jobId != null && jobId != -1L) {
            saveDraftState()
            super.onBackPressed()
        } else {
            alert {
                titleResource = R.string.warning
                messageResource = R.string.sure_to_go_back
                // The labelled super reaches AppCompatActivity's back handling from inside the
                // dialog lambda; calling this class's onBackPressed would just show the dialog
                // again.
                positiveButton(R.string.go_back) { saveDraftState(); super@FormActivity2.onBackPressed() }
                negativeButton(R.string.cancel) { }
            }.show()
        }
    }

    /**
     * Leaving before the end keeps the answers given so far as a draft through [saveState].
     */
    private fun saveDraftState() {
        // Nothing is saved for a form without answers; the pending result string is parsed into a
        // JSONObject, so it has to be a JSON object.
        if (viewModel.hasAnswers()) {
            saveState(FormResponseJson(JSONObject(viewModel.getPendingFormResultStr())))
        }
    }

    /**
     * Stores a draft of the answers when the form is left half way; the repository already keeps
     * one, so this does nothing unless a subclass keeps its own.
     */
    open fun saveState(responseJson: FormResponseJson) {
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed and removed in onPause, which keeps one registration at a
        // time across pause and resume cycles.
        mPager.registerOnPageChangeCallback(pageListener)
    }

    override fun onPause() {
        super.onPause()
        mPager.unregisterOnPageChangeCallback(pageListener)
    }

    /**
     * Every page selection both moves the view model to that page and stores the in-progress
     * answers, so partial work is kept on each page turn.
     */
    private val pageListener = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            viewModel.setCurrentPage(position)
            savePendingSurveyState()
        }

    }

    /**
     * Answers from the page fragments are stored only in the view model; the repository sees them
     * at the next page-turn save, back press or submit.
     */
    override fun setQuestionResponse(questionId: Int, display: String, value: String?) {
        viewModel.updateResponse(questionId, display, value)
    }

    override fun getQuestionResponseValue(questionId: Int): String? {
        return viewModel.getResponseValue(questionId)
    }

    override fun getQuestionResponseDisplay(questionId: Int): String? {
        return viewModel.getResponseDisplay(questionId)
    }

    /**
     * Saves as not completed without waiting for the result; a returned non-zero id becomes
     * currentPendingFormId so later saves and onSaveInstanceState use it, while null or 0 keeps
     * the old one.
     */
    override fun savePendingSurveyState() {
        if (viewModel.hasAnswers()) {
            MainScope().launch {
                storeFormInProgressState(false)?.also {
                    if (it != 0L) {
                        currentPendingFormId = it
                    }
                }
            }
        }
    }

    /**
     * All inputs are read on the caller's thread before switching to IO, where only the repository
     * call runs. jobId uses getLong without a default, so a missing extra gives 0, and it is null
     * only when the intent has no extras at all; the result is null when there is no repository.
     */
    private suspend fun storeFormInProgressState(completed: Boolean): Long? {
        val extras = intent.extras
        val jobId = extras?.getLong(EXTRA_JOB_ID)
        val currentPage = viewModel.currentPage.value ?: 0
        val responsesStr = viewModel.getPendingFormResultStr()
        val formDef = viewModel.formDef

        Log.d("FormSaveState", "Responses: $responsesStr, JobId: $jobId, " +
                "currentPage: $currentPage")

        return withContext(Dispatchers.IO) {
            formsRepository?.storeFormInProgress(formDef.id,
                formDef.title,
                responsesStr,
                currentPage,
                jobId, System.currentTimeMillis(), completed, currentPendingFormId)
        }
    }

    override fun setRequestPermissionListener(requestPermissionListener: RequestPermissionListener?) {
        this.requestPermissionListener = requestPermissionListener
    }

    override fun hasPermission(permission: String): Boolean {
        // Compares against PERMISSION_GRANTED, so any other outcome counts as not granted.
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun requestPermission(permissions: Array<String>, requestCode: Int) {
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarded after the framework has seen the result, so the page that registered the
        // listener can react to the codes defined in the companion.
        requestPermissionListener?.onRequestPermission(requestCode, permissions, grantResults)
    }

    /**
     * The getter reads viewModel on every access, so it only works after onCreate has set it up.
     */
    override val responsesLiveData get() = viewModel.questionAndResponses

    /**
     * These callback methods do nothing in this activity.
     */
    override fun onPageDataChanged(page: Page?) {

    }

    override fun onPageTreeChanged() {

    }

    override fun onEditScreenAfterReview(questionId: Int) {

    }

    /**
     * Swiping is locked while a signature is drawn so strokes are not taken as page swipes;
     * onSignatureFinished unlocks it.
     */
    override fun onSignatureStarted() {
        mPager.isUserInputEnabled = false
    }

    override fun onSignatureFinished() {
        mPager.isUserInputEnabled = true
    }

    companion object {

        /**
         * Distinct request codes let a permission listener tell which request a result belongs to.
         */
        const val PERMISSION_REQUEST_FINE_LOCATION = 0
        const val PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1
        const val PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 2
        const val PERMISSION_REQUEST_CAMERA = 3
        const val PERMISSION_REQUEST_SIGNATURE = 4

        /**
         * Extra keys written by intent() and flutterIntent() and read back in onCreate,
         * generateResponse, onBackPressed and storeFormInProgressState.
         */
        const val EXTRA_FORM = "extra_form"
        const val EXTRA_VEHICLE_TYPE = "extra_vehicle_type"
        const val EXTRA_VEHICLE_ID = "extra_vehicle_id"
        const val EXTRA_POI_ID = "extra_poi_id"
        const val EXTRA_RESPONSES = "extra_responses"
        const val EXTRA_WORK_ID = "extra_work_id"
        const val EXTRA_CLIENT_ID = "extra_client_id"
        const val EXTRA_USER = "extra_user"
        const val EXTRA_LOCATION = "extra_location"
        const val EXTRA_EXTERNAL_PHONE = "extra_external_phone"
        const val EXTRA_CONTACT_EMAIL = "extra_contact_email"
        const val EXTRA_JOB_ID = "extra_job_id"
        const val EXTRA_CURRENT_PAGE = "extra_current_page"
        const val EXTRA_PENDING_FORM_ID = "extra_pending_form_id"
        const val EXTRA_EXTERNAL_JOB_CONTACT_LIST = "extra_external_job_contact_list"
        /**
         * Question types handled by the Flutter screen; a single question of any other type sends
         * the whole form to this native activity.
         */
        private val supportedForms = listOf(
            "textbox",
            "number-2",
            "picker",
            "checkbox",
            "takepicture",
            "signature",
            "rating",
            "dateTime",
            "date",
            "timeOfDay",
            "send_to_contact",
            "money",
            "qr",
            "id_scan",
            "scan_doc",
            "grid",
            "description"
        )

        const val TIMESTAMP = "timestamp"
        const val ID = "id"
        const val NAME = "name"

        /**
         * When true, intent() always builds the native activity intent, whatever the question
         * types.
         */
        var forceNativeForms = false

        /**
         * Starts a Flutter engine on the default Dart entry point and caches it under
         * "forms-flutter", the same key flutterIntent sends as cached_engine_id.
         */
        fun init(context: Context) {
            val flutterEngine = FlutterEngine(context)
            flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
            )

            FlutterEngineCache
                .getInstance()
                .put("forms-flutter", flutterEngine)
        }

        /**
         * all() is true for an empty question list, so a form with no questions goes to Flutter
         * unless forceNativeForms is set.
         */
        fun isFormSupportedByFlutterImplementation(
            form: FormDef,
        ) = form.questions.all { it.type in supportedForms }

        /**
         * Both branches carry the same extras except the external job contact list, which only the
         * native intent receives, and only when it is non-null.
         */
        fun intent(
            context: Context,
            form: FormDef,
            workId: String? = null,
            client: String? = null,
            user: String? = null,
            location: Location? = null,
            externalPhone: ExternalPhone? = null,
            contactEmail: String? = null,
            externalJobContactList: ArrayList<ExternalJobContact>? = null,
            jobId: Long? = null,
            responsesStr: String? = null,
            currentPage: Int? = null,
            pendingFormId: Long? = null,
            vehicleType: VehicleType = VehicleType.CAR
        ): Intent {
            val canUseFlutterImplementation = isFormSupportedByFlutterImplementation(form)

            return when {
                !forceNativeForms && canUseFlutterImplementation  -> {
                    flutterIntent(context = context,
                        form = form,
                        workId = workId,
                        client = client,
                        user = user,
                        location = location,
                        externalPhone = externalPhone,
                        contactEmail = contactEmail,
                        jobId = jobId,
                        responsesStr = responsesStr,
                        pendingFormId = pendingFormId,
                        currentPage = currentPage,
                        vehicleType = vehicleType
                    )
                }
                else -> Intent(context, FormActivity2::class.java).apply {
                    putExtra(EXTRA_FORM, form)
                    putExtra(EXTRA_VEHICLE_TYPE, vehicleType)
                    putExtra(EXTRA_WORK_ID, workId)
                    putExtra(EXTRA_CLIENT_ID, client)
                    putExtra(EXTRA_USER, user)
                    putExtra(EXTRA_LOCATION, location)
                    putExtra(EXTRA_EXTERNAL_PHONE, externalPhone)
                    putExtra(EXTRA_CONTACT_EMAIL, contactEmail)
                    putExtra(EXTRA_JOB_ID, jobId)
                    putExtra(EXTRA_RESPONSES, responsesStr)
                    putExtra(EXTRA_CURRENT_PAGE, currentPage)
                    putExtra(EXTRA_PENDING_FORM_ID, pendingFormId)

                    externalJobContactList?.let { list ->
                        putParcelableArrayListExtra(EXTRA_EXTERNAL_JOB_CONTACT_LIST, list)
                    }
                }
            }
        }

        private fun flutterIntent(
            context: Context,
            form: FormDef,
            workId: String? = null,
            client: String? = null,
            user: String? = null,
            location: Location? = null,
            externalPhone: ExternalPhone? = null,
            contactEmail: String? = null,
            jobId: Long? = null,
            responsesStr: String? = null,
            currentPage: Int? = null,
            pendingFormId: Long?,
            vehicleType: VehicleType = VehicleType.CAR
        ): Intent {
            // cached_engine_id names the engine stored by init, so the Flutter activity can use
            // the engine that is already running.
            return Intent(context, FlutterFormsActivity::class.java).apply {
                putExtra("cached_engine_id", "forms-flutter")
                putExtra(EXTRA_FORM, form)
                putExtra(EXTRA_VEHICLE_TYPE, vehicleType)
                putExtra(EXTRA_WORK_ID, workId)
                putExtra(EXTRA_CLIENT_ID, client)
                putExtra(EXTRA_USER, user)
                putExtra(EXTRA_LOCATION, location)
                putExtra(EXTRA_EXTERNAL_PHONE, externalPhone)
                putExtra(EXTRA_CONTACT_EMAIL, contactEmail)
                putExtra(EXTRA_JOB_ID, jobId)
                putExtra(EXTRA_RESPONSES, responsesStr)
                putExtra(EXTRA_CURRENT_PAGE, currentPage)
                putExtra(EXTRA_PENDING_FORM_ID, pendingFormId)
            }
        }
    }
}
