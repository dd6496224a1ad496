/*
 * Shows the settings screen: an analytics toggle bound to the SurveyApp application object, a line
 * with server and version, and click handlers for rating, a support email, the privacy policy and
 * logout. onCreate reads its state from the application object, and onClick dispatches on the id
 * of whichever view was clicked. Logout clears the stored credentials, deletes saved points, point
 * groups and forms on a background thread, and then opens the login screen in a fresh task.
 */
package info.obvobex.surveyapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.email
import org.jetbrains.anko.intentFor

class SettingsActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val app = application as SurveyApp
        // The switch's initial state is set before its listener is attached, so loading the saved
        // value does not write it straight back.
        findViewById<SwitchCompat>(R.id.branchAnalyticsSwitch).isChecked = app.isBranchAnalyticsEnabled
        // Every toggle writes the new value to the application object right away.
        findViewById<SwitchCompat>(R.id.branchAnalyticsSwitch).setOnCheckedChangeListener{ _, isChecked -> app.setBranchAnalyticsEnabled(isChecked) }

        findViewById<TextView>(R.id.txtServerAndVersion).text = "${app.getServerName()} (${app.server}) \u2022 Ver. ${BuildConfig.VERSION_NAME}"

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate behaves exactly like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.rateLayout -> {
                // The Play Store app's market scheme is tried first. If nothing handles it, the
                // same intent is retried with the web URL, and the toast appears only when that
                // also fails. On a device without the store app, for example, the link opens in a
                // browser.
                val rateIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("market://details?id=${application.packageName}")
                }
                if (tryIntent(rateIntent)) {
                    rateIntent.apply {
                        data = Uri.parse("https://play.google.com/store/apps/details?id=${application.packageName}")
                    }
                    if(tryIntent(rateIntent)) {
                        Toast.makeText(this, R.string.error_loading_play_store, Toast.LENGTH_LONG).show()
                    }
                }
            }
            R.id.suggestionsLayout -> {
                val app = application as SurveyApp

                (getString(R.string.support_email_body) + "\n\n" +
                        "Client: " + app.client + "\n" +
                        "Server: " + app.server + "\n" +
                        "App version: " + BuildConfig.VERSION_CODE + " - " + BuildConfig.VERSION_NAME + "\n" +
                        "Android version: " + Build.VERSION.SDK_INT + "\n" +
                        "Android release version: " + Build.VERSION.RELEASE + "\n" +
                        "Manufacturer: " + Build.MANUFACTURER + "\n" +
                        "Model: " + Build.MODEL + "\n" +
                        "\n***********************\n\n" +
                        getString(R.string.comments_email_body) + " \n")
                        .also {
                            email(
                                getString(R.string.support_emails),
                                "${getString(R.string.app_name)}: ${getString(R.string.support_request)}",
                                it
                            )
                        }
            }
            R.id.policyLayout -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link))))
            R.id.btnLogOut -> {
                alert {
                    titleResource = R.string.logout
                    messageResource = R.string.logout_message

                    // The client, user and password are cleared before the local data is wiped and
                    // the login screen opens.
                    positiveButton(R.string.logout) {

                        val app = application as SurveyApp
                        app.client = null
                        app.user = null
                        app.password = null

                        cleanUpDb()
                        goToLogin()
                    }

                    // Cancel only dismisses the dialog.
                    negativeButton(android.R.string.cancel) {

                    }
                }.show()
            }
        }
    }

    // Returns true when no activity could handle the intent
    private fun tryIntent(intent: Intent): Boolean {
        // The result is inverted: true means the launch failed, which is the case the rate handler
        // checks before falling back.
        try {
            startActivity(intent)
            return false
        } catch (e: ActivityNotFoundException) {
            return true
        }
    }

    fun cleanUpDb() {
        // The deletes run on the IO dispatcher inside a new coroutine. The call returns at once,
        // so goToLogin starts while the deletes may still be running.
        MainScope().launch {
            withContext(Dispatchers.IO) {
                AppDb.getInstance(application).apply {
                    poiDao().deleteAllPois()
                    poiGroupDao().deleteAllPoiGroups()
                    formDao().deleteAllForms()
                }
            }
        }
    }


    fun goToLogin() {
        // CLEAR_TASK combined with NEW_TASK empties the current task, so pressing back on the
        // login screen cannot return to this screen after logout.
        startActivity(
            intentFor<LoginActivity>().setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
        finish()
    }


}
