/*
 * Hosts a tabbed pager of survey lists and opens CustomFormActivity for several kinds of form: one
 * picked from a list, one passed in the launch intent, an external survey loaded from assets, or a
 * restored pending form. Every launch uses the same request code, so onActivityResult hands all
 * returned answers to MainViewModel. The view model's formResponseInserted event then starts an
 * upload and refreshes the pager. A form clicked in a list goes through
 * MainViewModel.fillFormState, and when several POI ids come with it a selection dialog picks one
 * before the form opens. While the activity is resumed, a broadcast receiver shows upload results,
 * and each resume re-sends the login and starts the upload and incremental download services.
 */
package info.obvobex.surveyapp.main_lists

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayoutMediator

import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.CustomFormActivity
import info.obvobex.surveyapp.LoginActivity
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.SettingsActivity
import info.obvobex.surveyapp.adapters.SectionsPagerAdapter
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.di.AppViewModelFactory
import info.obvobex.surveyapp.dialogs.fragments.SelectPoiDialogFragment
import info.obvobex.surveyapp.fragments.CompletedSurveysFragment
import info.obvobex.surveyapp.fragments.ExistingSurveyFragment
import info.obvobex.surveyapp.models.FormResponseModel
import info.obvobex.surveyapp.sender.SharedQueueInterface
import info.obvobex.surveyapp.services.DownloadIncrementalService
import info.obvobex.surveyapp.services.FormsUploadService

import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONException

/**
 * Implements the fragment and dialog listener interfaces so the list fragments and the POI dialog
 * call back into this activity.
 */
class MainActivity: AppCompatActivity(),
        CompletedSurveysFragment.OnListFragmentInteractionListener,
        SharedQueueInterface,
        ExistingSurveyFragment.FormClickHandler,
        SelectPoiDialogFragment.PoiClickedListener {

    companion object {
        /**
         * One request code for every form launch, so onActivityResult stores answers the same way
         * whatever started the form.
         */
        private const val ACTIVITY_RESULT_SURVEY = 0
    }

    /**
     * Set only by runExternalSurvey and dismissed once its form load has finished, whether or not
     * it succeeded.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Assigned at the end of onCreate; onActivityResult, onPoiClicked and onFormClick all read it.
     */
    private lateinit var viewModel: MainViewModel

    private val mSectionsPagerAdapter = SectionsPagerAdapter(this)
    /**
     * Chooses which menu resource onCreateOptionsMenu inflates; sign-out sets it to false.
     */
    private var loggedIn: Boolean = true

    /**
     * Registered for both actions in onResume and unregistered in onPause, so these snackbars
     * appear only while the activity is in the foreground.
     */
    private val formEventReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action){
                "action_form_sent" -> {
                    val response = intent.getParcelableExtra<FormResponseModel>("extra_form_response")
                    if (response != null) {
                        Snackbar.make(toolbar, getString(R.string.form_sent, response.name), Snackbar.LENGTH_LONG).show()
                    }
                }
                "action_form_picture_sent" ->{
                    val formName = intent.getStringExtra("extra_form_name")
                    // Defaults to false, so a broadcast without this extra shows the failure
                    // message.
                    val success = intent.getBooleanExtra("extra_form_success", false)
                    // A missing or empty form name drops the event with no snackbar, whatever the
                    // success flag says.
                    if (formName.isNullOrEmpty()) return

                    if (success){
                        Snackbar.make(toolbar, getString(R.string.form_pictures_sent, formName), Snackbar.LENGTH_LONG).show()
                    } else {
                        Snackbar.make(toolbar, getString(R.string.form_pictures_fail, formName), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        viewPager.adapter = mSectionsPagerAdapter
        // Keeps one page on each side of the current one alive, so switching between neighbouring
        // tabs does not recreate the fragment.
        viewPager.offscreenPageLimit = 1
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = mSectionsPagerAdapter.getPageTitle(position)
        }.attach()

        var surveyId: String? = null
        var workId: String? = null
        var surveyName: String? = null
        var clientId: String? = null

        // The external survey ids are only collected here; they take effect below, and only when
        // both survey_id and work_id are present.
        intent.extras?.let {
            surveyId = it.getString("survey_id")
            workId = it.getString("work_id")
            surveyName = it.getString("survey_name")
            clientId = it.getString("client_id")

            // Launching form after receiving intent
            val form: FormDef? = it.get("extra_form") as FormDef?
            if (form != null)
                // The answers from this launch are stored by onActivityResult like any other survey.
                startActivityForResult(CustomFormActivity.intent(this, form), ACTIVITY_RESULT_SURVEY)
        }

        // Verify if user is logged in
        val app = this.application as SurveyApp
        // Any missing credential, password included, opens LoginActivity and finishes this
        // activity. finish() only schedules the close, so the rest of onCreate still runs in this
        // call.
        if (app.client == null || app.user == null || app.password == null)
            startActivity(Intent(this, LoginActivity::class.java)).also { finish() }

        // An external survey takes priority over the pending-form check. The pending check needs
        // only client and user, not the password.
        if (surveyId != null && workId != null) checkAndRunExternalSurvey(workId!!, clientId, surveyName)
        else if (app.client != null && app.user != null) checkForPendingSurvey()

        // Set up last; fillFormState and formResponseInserted observers are tied to this
        // activity's lifecycle.
        viewModel = setUpViewModel()
    }

    private fun setUpViewModel(): MainViewModel {
        val viewModel = AppViewModelFactory.getInstance(this)
                .let { ViewModelProvider(this, it) }
                .get(MainViewModel::class.java)

        // Opens a form only when the state carries one. Two or more POI ids show the selection
        // dialog, and onPoiClicked opens the form later. With one id, for example [7], that id is
        // stored; with null or an empty list, null is stored. In both cases the form opens at
        // once.
        viewModel.fillFormState.observe(this){ state ->
            if (state?.form != null){
                val intent = CustomFormActivity.intent(
                        this,
                        state.form,
                        location = state.location
                )
                val poiIds = state.poiIds
                if (poiIds != null && poiIds.size > 1)
                    showSelectPoiDialog(poiIds)
                else {
                    viewModel.setSelectedPoiId(poiIds?.firstOrNull())
                    startActivityForResult(intent, ACTIVITY_RESULT_SURVEY)
                }
            }
        }

        viewModel.formResponseInserted.observe(this){ event ->
            if (event == null) return@observe

            // Acts only when getContentIfNotHandled yields a value. It starts the upload service
            // and notifies the pager adapter so the pending list shows the new response.
            event.getContentIfNotHandled()?.let {
                // try to send form
                FormsUploadService.exec(this)
                // Updating list of pending forms
                mSectionsPagerAdapter.notifyDataSetChanged()
            }
        }

        return viewModel
    }

    private fun showSelectPoiDialog(poiIds: List<Long>){
        Log.d("SelectPoi", "poiIds: $poiIds")
        // The dialog takes an ArrayList of Int, so each Long id is converted with toInt.
        SelectPoiDialogFragment.show(supportFragmentManager, ArrayList(poiIds.map { it.toInt() }))
    }

    /**
     * Stores the chosen POI's serverId, then reopens the form from the current fillFormState
     * value. If that value is null, nothing is launched.
     */
    override fun onPoiClicked(poi: Poi) {
        viewModel.setSelectedPoiId(poi.serverId)
        viewModel.fillFormState.value?.let {
            startActivityForResult(CustomFormActivity.intent(this, it.form, location = it.location), ACTIVITY_RESULT_SURVEY)
        }
    }

    private fun checkAndRunExternalSurvey(workID: String, clientID: String?, surveyName: String?){
        // Runs on the main dispatcher; hasPendingSurvey switches to IO for the database query.
        // Choosing Yes starts the external survey and leaves the pending form in the database; No
        // does nothing.
        MainScope().launch {
            if (hasPendingSurvey()){
                val message = getString(R.string.external_and_pending_warning_message, surveyName)
                AlertDialog.Builder(this@MainActivity)
                        .setTitle(R.string.external_and_pending_warning)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            runExternalSurvey(workID, clientID, surveyName)
                        }
                        .setNegativeButton(R.string.no) { _,_ -> }
                        .create()
                        .apply {
                            // Touching outside the dialog does not dismiss it, so the user has to
                            // answer Yes or No.
                            setCanceledOnTouchOutside(false)
                        }
                        .show()
            } else {
                runExternalSurvey(workID, clientID, surveyName)
            }
        }
    }

    private fun runExternalSurvey(workID: String, clientID: String?, surveyName: String?){
        val msg = getString(R.string.launching_external_survey, surveyName)
        // Indeterminate and not cancelable; it blocks the screen until the coroutine below
        // dismisses it.
        progressDialog = ProgressDialog.show(this, null, msg,true,false)
        MainScope().launch {
            // Reads the bundled asset debug.json on IO into a buffer sized by available() and
            // parses it with FormDef.generateForm. An IOException or JSONException yields null,
            // which leads to the error toast.
            val form = withContext(Dispatchers.IO){
                try {
                    val inputStream = assets.open("debug.json")
                    val size = inputStream.available()
                    val buffer = ByteArray(size)
                    inputStream.read(buffer)
                    inputStream.close()
                    val json = String(buffer)
                    FormDef.generateForm(json)
                } catch (e: IOException){
                    e.printStackTrace()
                    null
                } catch (e: JSONException){
                    e.printStackTrace()
                    null
                }
            }

            progressDialog?.dismiss()

            if (form != null) {
                // workID and clientID go to CustomFormActivity with the form; surveyName is used
                // only in the progress message.
                val intent = CustomFormActivity.intent(this@MainActivity, form, workID, clientID)
                startActivityForResult(intent, ACTIVITY_RESULT_SURVEY)
            } else {
                Toast.makeText(this@MainActivity, R.string.error_parsing_form, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Queries on IO and returns an empty list without client or user. Only the first pending row
     * is offered. The dialog cannot be cancelled, so the user must either restore or discard.
     */
    private fun checkForPendingSurvey() {
        MainScope().launch {
            // Verify if user was answering any survey
            val app = this@MainActivity.application as SurveyApp
            val db = AppDb.getInstance(this@MainActivity)
            val dao = db.pendingFormDao()
            val pendingForm = withContext(Dispatchers.IO){
                val client = app.client
                val user = app.user
                if (client == null || user == null){
                    emptyList()
                } else {
                    dao.selectPendingFormForUser(client, user)
                }
            }

            if (pendingForm.isNotEmpty()){
                val form = pendingForm.first()
                AlertDialog.Builder(this@MainActivity)
                        .setCancelable(false)
                        .setTitle(R.string.pending_survey_title)
                        .setMessage(getString(R.string.pending_survey_message))
                        .setPositiveButton(R.string.restore) { _, _ ->
                            val def = FormDef.generateForm(form.formJsonStr)
                            val response = form.response
                            // If the stored JSON does not parse into a FormDef, Restore just
                            // closes the dialog and the pending row stays.
                            if (def != null){
                                // Reopens the form with the saved answers at the saved page
                                // position.
                                startActivityForResult(
                                        CustomFormActivity.intent(
                                                this@MainActivity,
                                                def,
                                                answers = response,
                                                currentPage = form.position
                                        ),
                                        ACTIVITY_RESULT_SURVEY)
                            }
                        }
                        .setNegativeButton(R.string.no) { _,_ ->
                            MainScope().launch(Dispatchers.IO) { dao.deletePendingForm(app.client!!, app.user!!) }
                        }
                        .show()
            }
        }
    }

    /**
     * Returns false when client or user is missing; otherwise true when at least one pending row
     * exists for them.
     */
    private suspend fun hasPendingSurvey(): Boolean {
        return withContext(Dispatchers.IO){
            val app = this@MainActivity.application as SurveyApp
            val client = app.client
            val user = app.user
            if (client == null || user == null){
                false
            } else {
                val db = AppDb.getInstance(this@MainActivity)
                val dao = db.pendingFormDao()
                dao.selectPendingFormForUser(client, user).isNotEmpty()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-sends the login on every resume; the call's result is not read here.
        login()
        registerReceiver(formEventReceiver, IntentFilter("action_form_sent"))
        registerReceiver(formEventReceiver, IntentFilter("action_form_picture_sent"))
        // Upload and incremental download services start on every resume, not only the first.
        FormsUploadService.exec(this)
        DownloadIncrementalService.exec(this)
    }

    private fun login(){
        MainScope().launch {
            withContext(Dispatchers.IO){
                val app = this@MainActivity.application as SurveyApp
                // The request is sent only when client, user and password are all set.
                if (app.client != null && app.user != null && app.password != null) {
                    app.api.sendLoginRequest(app.client!!, app.user!!, app.password!!)
                }
            }
        }
    }

    override fun onPause() {
        unregisterReceiver(formEventReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // When logged in, the main menu is shown without the delete-surveys item; otherwise
        // menu_main_2 is inflated.
        if (loggedIn){
            menuInflater.inflate(R.menu.menu_main, menu)
            menu.removeItem(R.id.actions_delete_surveys)
        } else {
            menuInflater.inflate(R.menu.menu_main_2, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_settings ->{
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.actions_delete_surveys ->{
                // Waits for both deletions on IO before returning: all rows in formResponseDao,
                // then the picture response locators in DB.
                runBlocking {
                    withContext(Dispatchers.IO){
                        AppDb.getInstance(this@MainActivity).formResponseDao().deleteAll()
                        DB.getInstance(this@MainActivity).deletePictureResponseLocators()
                    }
                }
            }
            R.id.actions_sign_out -> {
                // Only the password is cleared; client and user stay set on SurveyApp. The flags
                // clear activities above LoginActivity in the task before this activity finishes.
                if (loggedIn){
                    (application as SurveyApp).password = null
                    loggedIn = false
                }
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                finish()
            }
        }
        // super is called for every item, handled or not, and its result is returned.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only OK results that carry data are stored. A missing id becomes -1, and a missing
        // timestamp becomes the current time.
        if (requestCode == ACTIVITY_RESULT_SURVEY && resultCode == Activity.RESULT_OK && data != null){
            val responses = data.getStringExtra("extra_responses")
            val formId = data.getLongExtra("id", -1)
            val formName = data.getStringExtra("name")
            val formTimestamp = data.getLongExtra("timestamp", System.currentTimeMillis())
            viewModel.storeFormResponse(responses, formId, formName, formTimestamp)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Adds the count to tab 1's title. With size 3, the tab text becomes the page title followed
     * by "(3)".
     */
    override fun updateSize(size: Int) {
        tabLayout.getTabAt(1)?.let {
            it.text = mSectionsPagerAdapter.getPageTitle(1).toString() + "($size)"
        }
    }

    /**
     * Hands the form to the view model; the launch comes back through the fillFormState observer
     * set up in setUpViewModel.
     */
    override fun onFormClick(form: FormDef, location: Location?) {
        viewModel.launchForm(form, location)
    }
}
