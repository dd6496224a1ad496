package info.obvobex.surveyapp

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.main_lists.MainActivity

import kotlinx.android.synthetic.main.activity_login.*

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.anko.startActivity

class LoginActivity : AppCompatActivity() {

    /**
     * These stay null when the start Intent has no extras and are forwarded as null.
     */
    private var surveyID: String? = null
    private var surveyName: String? = null
    private var clientID: String? = null
    private var workID: String? = null

    // Keep a reference to the login task instance, so that it can be cancelled if required.
    private val mLoginTask : CompletableJob = Job()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Obtain survey ID passed with start Intent. This value will be passed on to downstream activities.
        val extras = intent.extras
        if (extras != null) {
            surveyID = extras.getString("survey_id")
            workID = extras.getString("work_id")
            surveyName = extras.getString("survey_name")
            clientID = extras.getString("client_id")
        }

        //Init
        populate()

        // Set up the login form.
        edtPassword.setOnEditorActionListener { _, id, _ ->
            if (id == 123 || id == EditorInfo.IME_NULL) {
                attemptLogin()
                // Returning true consumes the editor action so the keyboard does not handle it
                // further.
                return@setOnEditorActionListener true
            }
            false
        }

        btnLogin.setOnClickListener { attemptLogin() }
    }

    /**
     * Apply report data to views and panels.
     */
    private fun populate() {
        // Report server info
        val app = application as SurveyApp
        // Shown as "name (server)".
        val server = "${app.getServerName()} (${app.server})"
        txtServer.text = server
    }

    /**
     * Attempts to sign in the user specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    private fun attemptLogin() {

        // Reset errors.
        resetErrors()

        // Store values at the time of the login attempt.
        val client = edtClient.text.toString().trim()
        val user = edtUser.text.toString().trim()
        // Trimmed like the other fields, so leading or trailing spaces in a password are dropped.
        val password = edtPassword.text.toString().trim()

        var cancel = false
        var focusView: View? = null

        // Check for a valid password, if the user entered one.

        if (TextUtils.isEmpty(password)) {
            edtPassword.error = getString(R.string.error_field_required)
            focusView = edtPassword
            cancel = true
        }

        // Check for a valid user
        if (TextUtils.isEmpty(user)) {
            edtUser.error = getString(R.string.error_field_required)
            focusView = edtUser
            cancel = true
        }

        // Check for a valid client
        if (TextUtils.isEmpty(client)) {
            // Checks run bottom-up so the last assignment wins: focusView ends on the topmost
            // empty field, while every empty field still gets its error.
            edtClient.error = getString(R.string.error_field_required)
            focusView = edtClient
            cancel = true
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView?.requestFocus()
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            doLogin(client, user, password)
        }
    }

    private fun resetErrors() {
        // Reset errors.
        edtClient.error = null
        edtUser.error = null
        edtPassword.error = null
    }

    /**
     * Cancel any current tasks when the activity is destroyed to avoid memory leaks.
     */
    override fun onDestroy() {
        // Cancels the login coroutine so it cannot touch views or start an activity after
        // destruction.
        mLoginTask.cancel()
        super.onDestroy()
    }

    /**
     * Runs a login task to confirm the results are valid and launch the next activity.
     */
    private fun doLogin(client: String, user: String, password: String) {

        enableInputs(false)
        // Main dispatcher so the view updates after withContext run on the UI thread; tying the
        // coroutine to mLoginTask lets onDestroy cancel it.
        CoroutineScope(Dispatchers.Main + mLoginTask).launch {
            // Using IO dispatcher enables off-thread execution
            val success = withContext(Dispatchers.IO) {
                // Pass control to the API to attempt login.
                val app = (application as SurveyApp)
                // The login result is read from app.api.preferences once the request returns, not
                // from this call.
                app.api.sendLoginRequest(client, user, password)
                // Returns the login result.
                app.api.preferences
            }

            // Inputs are re-enabled before branching so a failed login leaves the form usable.
            enableInputs(true)

            // Check login response.
            if (success) {
                // Pass login parameters to the application
                val app = (application as SurveyApp)
                // True when no client was stored before or the stored one differs ignoring case,
                // so "Acme" after "acme" counts as returning and skips the download step.
                val newClient = app.client?.let {!it.equals(client, true)} ?: true
                // Stored before navigating so the next activity can read the credentials from the
                // application.
                app.client = client
                app.user = user
                app.password = password

                // Redirect to the appropriate next activity
                if (newClient || !app.isPoisDownloaded) {
                    // New client - go to data download panel
                    startActivity<DownloadsActivity>(
                        "survey_id" to surveyID,
                        "work_id" to workID,
                        "survey_name" to surveyName,
                        "client_id" to clientID)
                } else {
                    // Returning client - go straight to the main survey list
                    startActivity<MainActivity>(
                        "survey_id" to surveyID,
                        "work_id" to workID,
                        "survey_name" to surveyName,
                        "client_id" to clientID)
                }

                // Cleanup.
                finish()
            } else {
                showError()
            }
        }
    }

    /**
     * Display a "Login failed" message.
     */
    private fun showError() {
        // Create and show a snack-bar with an error message
        Snackbar.make(edtPassword, R.string.error_credentials, Snackbar.LENGTH_LONG).apply { show() }.show()
    }

    private fun enableInputs(enable: Boolean) {

        // Set input enabled status.
        edtClient.isEnabled = enable
        edtUser.isEnabled = enable
        edtPassword.isEnabled = enable
        btnLogin.isEnabled = enable

        // Show progress spinner while  button is disabled.
        if (enable) {
            // Restore button label
            btnLogin.text = getString(R.string.sign_in)
            progressLogin.visibility = View.GONE
        } else {
            // Clear button label and show progress spinner
            btnLogin.text = ""
            progressLogin.visibility = View.VISIBLE
        }
    }

}
