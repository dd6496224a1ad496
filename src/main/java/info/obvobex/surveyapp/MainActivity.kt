/*
 * Runs the main tabbed screen, a ViewPager2 whose pages and tab titles come from
 * SectionsPagerAdapter, and every flow that opens the form-filling activity or stores its result.
 * On creation it sends the user to login when the client, user or password is missing. It then
 * either launches an external survey when survey and work ids arrive as extras, or offers to
 * restore a pending form saved in the Room database. Every form launch uses the same request code,
 * so onActivityResult stores each finished response and schedules its upload with
 * FormsUploadWorker. While the screen is resumed, a broadcast receiver shows snackbars for sent
 * forms and pictures, and AsyncTasks started here are tracked so onDestroy can cancel them.
 */
package info.obvobex.surveyapp

import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import info.obvobex.formslib.models.FormDef
import info.obvobex.surveyapp.adapters.SectionsPagerAdapter
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.fragments.CompletedSurveysFragment
import info.obvobex.surveyapp.fragments.ExistingSurveyFragment
import info.obvobex.surveyapp.models.FormResponseModel
import info.obvobex.surveyapp.sender.CompleteSurveySender
import info.obvobex.surveyapp.sender.SharedQueueInterface
import info.obvobex.surveyapp.services.FormsUploadWorker

import java.io.IOException
import java.util.LinkedList
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), CompletedSurveysFragment.OnListFragmentInteractionListener,
    SharedQueueInterface, ExistingSurveyFragment.FormClickHandler {
    /**
     * Shared by the tab mediator, updateSize and the refreshes after a response is stored or sent,
     * so page titles and contents always come from this one instance.
     */
    val mSectionsPagerAdapter =
        SectionsPagerAdapter(this)

    /**
     * Each task is added when executed and removes itself in onPostExecute; whatever is still
     * queued when the activity is destroyed gets cancelled there.
     */
    private val cancelableTasks = LinkedList<AsyncTask<*, *, *>>()
    /**
     * Starts true and is set to false only by sign-out; onCreateOptionsMenu reads it to choose
     * which menu to inflate.
     */
    private var loggedIn = true

    /**
     * Registered in onResume and unregistered in onPause, so these snackbars appear only while
     * this screen is in the foreground.
     */
    private val formEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "action_form_sent") {
                // If the extra is absent the value is null and no snackbar is shown.
                val formResponseModel : FormResponseModel? = intent.getParcelableExtra("extra_form_response")
                formResponseModel?.let {
                    Snackbar.make(
                        findViewById(R.id.toolbar),
                        getString(R.string.form_sent, it.name),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            } else if (intent.action == "action_form_picture_sent") {
                val formName = intent.getStringExtra("extra_form_name")
                val formSuccess = intent.getBooleanExtra("extra_form_success", false)
                // A missing or empty form name shows nothing. A missing success flag defaults to
                // false, which shows the failure message.
                if (formName != null && formName.isNotEmpty()) {
                    if (formSuccess) {
                        Snackbar.make(findViewById(R.id.toolbar), getString(R.string.form_pictures_sent, formName), Snackbar.LENGTH_LONG).show()
                    } else {
                        Snackbar.make(findViewById(R.id.toolbar), getString(R.string.form_pictures_fail, formName), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Single request code shared by every launch of CustomFormActivity, so all finished forms
         * reach the same branch of onActivityResult.
         */
        private val ACTIVITY_RESULT_SURVEY = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))


        // Set up the ViewPager with the sections adapter.
        val viewPager: ViewPager2 = findViewById(R.id.viewPager)
        viewPager.adapter = mSectionsPagerAdapter
        // Keeps one page on each side of the current page created, so switching to a neighbouring
        // tab does not rebuild it.
        viewPager.offscreenPageLimit = 1
        val tabLayout: TabLayout = findViewById(R.id.tabLayout)

        // Tab text is taken from the adapter's page titles; attach() must run after the adapter is
        // set on the pager, which the order here guarantees.
        val tabLayoutMediator = TabLayoutMediator(tabLayout, findViewById(R.id.viewPager), object : TabLayoutMediator.TabConfigurationStrategy {
            override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                tab.text = mSectionsPagerAdapter.getPageTitle(position)
            }
        })
        tabLayoutMediator.attach()

        var survey_id: String? = null
        var work_id: String? = null
        var surveyName: String? = null
        var client_ID: String? = null
        val extras = intent.extras
        if (extras != null) {
            survey_id = extras.getString("survey_id")
            work_id = extras.getString("work_id")
            surveyName = extras.getString("survey_name")
            client_ID = extras.getString("client_id")

            // A form passed directly as an extra is opened at once, before the login check below
            // runs.
            val form = extras["extra_form"] as FormDef?
            form?.let { startActivityForResult(CustomFormActivity.intent(this, it), ACTIVITY_RESULT_SURVEY) }
        }

        // Define variables for later usage
        val app = application as SurveyApp
        val client = app.client
        val user = app.user

        // finish() does not return from onCreate, so the survey and pending-form checks below
        // still run after the login screen is started.
        if (client == null || user == null || app.password == null) {
            val loginIntent = Intent(this, LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
        }

        // An external survey needs both the survey id and the work id, and it takes precedence.
        // The pending-form check runs only when there is no external survey and both client and
        // user are known.
        if (survey_id != null && work_id != null) {
            checkAndRunExternalSurvey(survey_id, work_id, client_ID, surveyName)
        } else if (client != null && user != null) {
            checkForPendingSurvey()
        }
    }

    /**
     * hasPendingSurvey runs its query on the IO dispatcher, and this coroutine resumes on the main
     * thread to show UI. A pending form produces a warning dialog instead of the external survey.
     * Otherwise ExternalSurveyTask is started and tracked for cancellation.
     */
    private fun checkAndRunExternalSurvey(surveyID: String, workID: String, clientID: String?, surveyName: String?) {
        MainScope().launch {
            if (hasPendingSurvey()) {
                val message = getString(R.string.external_and_pending_warning_message, surveyName)
                val alertDialog = AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.external_and_pending_warning)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes) { _, _ ->
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                    }
                    .create()
                // The warning can only be closed through its buttons or the back key, not by
                // tapping outside it.
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()
            } else {
                cancelableTasks.add(ExternalSurveyTask(surveyID, workID, clientID, surveyName).execute())
            }
        }
    }

    /**
     * Returns false when there is no active network and true while a connection is still being set
     * up as well as once it is established.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }

    private fun checkForPendingSurvey() {
        MainScope().launch {
            val app = application as SurveyApp
            val dao = AppDb.getInstance(this@MainActivity).pendingFormDao()
            // The database query runs on the IO dispatcher; without a client or user the list is
            // empty and no dialog appears.
            val pendingSurveys = withContext(Dispatchers.IO) {
                if (app.client != null && app.user != null) {
                    dao.selectPendingFormForUser(app.client!!, app.user!!)
                } else emptyList()
            }

            if (pendingSurveys.isNotEmpty()) {
                // Only the first pending form is offered, even when the query returns several.
                val entry = pendingSurveys.first()
                AlertDialog.Builder(this@MainActivity)
                    .setCancelable(false)
                    .setTitle(R.string.pending_survey_title)
                    .setMessage(getString(R.string.pending_survey_message))
                    .setPositiveButton(R.string.restore) { _, _ ->
                        val formDef = FormDef.generateForm(entry.formJsonStr)
                        val responses  = entry.response
                        val position = entry.position
                        formDef?.let {
                            val formActIntent = CustomFormActivity.intent(
                                this@MainActivity, it, answers = responses, currentPage = position
                            )
                            startActivityForResult(formActIntent, ACTIVITY_RESULT_SURVEY)
                        }
                    }
                    .setNegativeButton(R.string.no) { _, _ ->
                        MainScope().launch(Dispatchers.IO) { dao.deletePendingForm(app.client!!, app.user!!) }
                    }
                .show()
            }
        }
    }

    /**
     * Runs the same query as checkForPendingSurvey and returns false whenever the client or user
     * is null.
     */
    suspend fun hasPendingSurvey(): Boolean {
        return withContext(Dispatchers.IO) {
            val app = application as SurveyApp
            if (app.client != null && app.user != null) {
                val dao = AppDb.getInstance(this@MainActivity).pendingFormDao()
                val pendingSurveys = dao.selectPendingFormForUser(app.client!!, app.user!!)
                pendingSurveys.isNotEmpty()
            } else false
        }
    }

    override fun onResume() {
        super.onResume()
        // Logs in again on every resume. The request runs on the IO dispatcher and is not awaited,
        // so registering the receivers is not delayed.
        login()

        registerReceiver(formEventReceiver, IntentFilter("action_form_sent"))
        registerReceiver(formEventReceiver, IntentFilter("action_form_picture_sent"))
    }

    private fun login() {
        val app = application as SurveyApp
        MainScope().launch {
            withContext(Dispatchers.IO) {
                // All three credentials must be set, so nothing is sent after sign-out has cleared
                // the password.
                if (app.client != null && app.user != null && app.password != null) {
                    app.api.sendLoginRequest(app.client, app.user, app.password)
                }
            }
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume; the receiver must be unregistered before the
        // activity pauses.
        unregisterReceiver(formEventReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Empties the queue, and cancel(true) also interrupts a task whose background work is
        // still running.
        while (!cancelableTasks.isEmpty()) {
            cancelableTasks.remove().cancel(true)
        }
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The logged-in menu has its delete-surveys item removed, so that action appears only in
        // the other menu.
        if (loggedIn) {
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
            R.id.action_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            // Clearing the stored password means onCreate's credential check sends the user to
            // login next time. The flags clear this activity from the task before LoginActivity
            // starts.
            R.id.actions_sign_out -> {
                if (loggedIn) {
                    (application as SurveyApp).password = null
                    loggedIn = false
                }
                val login = Intent(this, LoginActivity::class.java)
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(login)
                finish()
            }
            R.id.actions_delete_surveys -> {
                // runBlocking holds the main thread until both deletions finish: the stored form
                // responses in Room and the picture response locators in the other database.
                runBlocking {
                    withContext(Dispatchers.IO) {
                        val dao = AppDb.getInstance(this@MainActivity).formResponseDao()
                        dao.deleteAll()

                        // Delete picture response locators too
                        val db = DB.getInstance(this@MainActivity)
                        db.deletePictureResponseLocators()
                    }
                }
            }
            else -> {
            }
        }

        // Every item, including the handled ones, returns the superclass result.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results from other request codes, and cancelled forms, are passed straight to the
        // superclass.
        if (requestCode == ACTIVITY_RESULT_SURVEY && resultCode == Activity.RESULT_OK) {
            data?.let {
                // Read the finished form's data from the result
                val formResponses = it.getStringExtra("extra_responses")
                // An absent id becomes -1, and an absent timestamp becomes the current time.
                val formId = it.getLongExtra("id", -1)
                val formName = it.getStringExtra("name")
                val formStartDate = it.getLongExtra("timestamp", System.currentTimeMillis())

                // A response is stored only when both the name and the responses string are
                // present.
                if (formName != null && formResponses != null) {
                    MainScope().launch {
                        val responseId = withContext(Dispatchers.IO) {
                            val app = application as SurveyApp
                            // A missing client or user is stored as an empty string rather than
                            // null.
                            val response = FormResponseEntity(
                                0, formId, formName,
                                app.client ?: "", app.user ?: "", formStartDate, null, formResponses
                            )
                            AppDb.getInstance(this@MainActivity).formResponseDao().insert(response)
                        }

                        // The id returned by insert identifies the row to upload; the pages are
                        // refreshed afterwards so the new response is listed.
                        FormsUploadWorker.scheduleFormUpload(this@MainActivity, responseId)
                        mSectionsPagerAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun updateSize(size: Int) {
        // Appends the count in parentheses to page 1's title, so a title "T" with size 3 becomes
        // "T(3)".
        val newTabTitle = mSectionsPagerAdapter.getPageTitle(1).toString() + "(" + size + ")"
        findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text = newTabTitle
    }

    /**
     * The location chosen in the list fragment is forwarded to the form activity.
     */
    override fun onFormClick(formDef: FormDef, location: Location?) {
        startActivityForResult(
            CustomFormActivity.intent(this@MainActivity, formDef, location = location),
            ACTIVITY_RESULT_SURVEY
        )
    }


    /**
     * Sends stored responses on a background thread behind a progress dialog. It logs in, counts
     * stored responses, runs the sender, and then counts again on the main thread to report how
     * many were sent.
     */
    inner class SendResponseTask(private val senderService: CompleteSurveySender) :
        AsyncTask<Void, Void, Boolean>() {
        private var progressDialog: ProgressDialog? = null
        private var responseStackInitSize: Int = 0

        override fun onPreExecute() {
            progressDialog = ProgressDialog(this@MainActivity)
            progressDialog?.setMessage(getString(R.string.sending_responses))
            progressDialog?.isIndeterminate = true
            progressDialog?.setCancelable(true)
            progressDialog?.setCanceledOnTouchOutside(false)
            // Cancelling the dialog cancels the task, and a cancelled task skips the success
            // snackbar in onPostExecute.
            progressDialog?.setOnCancelListener { cancel(true) }
            progressDialog?.show()
        }

        override fun doInBackground(vararg args: Void?): Boolean {
            try {
                val app = application as SurveyApp
                // The login request runs synchronously on this background thread before the sender
                // runs.
                app.api.sendLoginRequest(app.client, app.user, app.password)

                Log.d("SENDSURVEYS", "To send: ${SharedQueueInterface.responsesStack.size}")
                // The count taken before sending is the baseline that onPostExecute subtracts
                // from.
                responseStackInitSize = AppDb.getInstance(app).formResponseDao().count()
                senderService.run()

                return true
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception gives false, so onPostExecute only dismisses the dialog.
                return false
            }

        }

        override fun onPostExecute(result: Boolean) {
            cancelableTasks.remove(this)
            if (!isCancelled && result == true) {
                val remainingSize = runBlocking {
                   withContext(Dispatchers.IO) {
                       AppDb.getInstance(applicationContext).formResponseDao().count()
                   }
                }

                // For example, 5 rows before and 2 after gives 3 sent; a negative result, from
                // rows added during sending, is shown as 0.
                val sentSize = responseStackInitSize - remainingSize
                Log.d("SENDSURVEYS", "Sent: $sentSize")
                val text = String.format(Locale.getDefault(), getString(R.string.sent_surveys), if (sentSize < 0) 0 else sentSize)
                Snackbar.make(findViewById<ViewPager2>(R.id.viewPager), text, Snackbar.LENGTH_LONG).show()
                mSectionsPagerAdapter.notifyDataSetChanged()
                // The tab title shows the remaining count, not the sent count.
                updateSize(remainingSize)
            }
            // Dismissed whether sending succeeded, failed or was cancelled.
            progressDialog?.dismiss()
        }
    }

    private fun sendResponses(jsonRepresentation: String?): Boolean {
        // True for any non-null string, including an empty one.
        return jsonRepresentation != null
    }

    /**
     * Loads a form definition on a background thread behind a progress dialog, then opens
     * CustomFormActivity with the work and client ids.
     */
    private inner class ExternalSurveyTask(private val surveyID: String, private val workID: String,
                                           private val clientID: String?, private val surveyName: String?) :
        AsyncTask<Void, Void, FormDef>() {
        private var progressDialog: ProgressDialog? = null

        override fun onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until the definition has been
            // loaded.
            progressDialog = ProgressDialog.show(this@MainActivity, null, getString(
                R.string.launching_external_survey, surveyName), true, false)

            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void): FormDef? {
            var formDef: FormDef? = null

            try {
                // The form definition is read from the bundled asset
                val inputStream = assets.open("debug.json")
                // The buffer is sized from available() and filled with a single read.
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                val jsonFormSpec = String(buffer)
                // Throws JSONException if the asset is not valid JSON
                JSONObject(jsonFormSpec)
                formDef = FormDef.generateForm(jsonFormSpec)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Null after an IO or JSON error, because both catch blocks only print the stack
            // trace.
            return formDef
        }

        override fun onPostExecute(surveyDefinition: FormDef?) {
            cancelableTasks.remove(this)
            // A null definition launches nothing, but the progress dialog is still dismissed
            // below.
            if (surveyDefinition != null) {
                val formActIntent = CustomFormActivity.intent(this@MainActivity, surveyDefinition, workID, clientID)
                startActivityForResult(formActIntent, ACTIVITY_RESULT_SURVEY)
            }

            progressDialog?.let {
                // Dismiss only a dialog that is still showing.
                if (it.isShowing) {
                    it.dismiss()
                }
            }

            super.onPostExecute(surveyDefinition)
        }
    }
}
