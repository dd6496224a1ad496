/*
 * Routes the app at launch to the next screen. onStart opens a Branch session with the launch
 * intent's data. The link's parameters may ask to switch the reporting server, open a survey
 * directly, or both. If not, continueFlow runs. It first tries the legacy table migration, once
 * per activity instance, then chooses login, downloads or the main lists. Both coroutines run
 * under poiCountTask, which onDestroy cancels, so navigation pending after destruction is dropped.
 */
package info.obvobex.surveyapp

import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DBHistoryHandler
import info.obvobex.surveyapp.db.FormEntity
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.db.PendingFormEntity
import info.obvobex.surveyapp.main_lists.MainActivity
import io.branch.referral.Branch
import io.branch.referral.BranchError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.startActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/** Activity that's shown at startup, first of all **/
class SplashActivity : AppCompatActivity() {

    /**
     * Parent job for the migration and the POI count coroutines, cancelled in onDestroy.
     */
    private val poiCountTask = Job()
    private val poiCountScope = CoroutineScope(Dispatchers.Main + poiCountTask)
    /**
     * Breaks the continueFlow → migrateDb → continueFlow cycle. Without it, a failed migration
     * would retry endlessly, because areLegacyTablesMigrated stays false.
     */
    private var triedMigration = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
    }

    override fun onStart() {
        super.onStart()

        Branch.getInstance().initSession({ referringParams: JSONObject?, error: BranchError? ->
            Log.d("BRANCH","ERROR: " + error);
            if (error == null && referringParams != null) {
                // isNull is true both for a missing key and for a JSON null, so each pair must be
                // fully present to count.
                val hasServer = !referringParams.isNull("d") && !referringParams.isNull("name");
                val hasSurvey = !referringParams.isNull("survey_id") && !referringParams.isNull("work_id")
                if (hasServer) {
                    try {
                        val name = referringParams.getString("name");
                        val d = referringParams.getString("d")
                        Log.d("BRANCH", name)
                        Log.d("BRANCH", d)
                        // The server address d fills the placeholder in the confirmation text.
                        val message = String.format(Locale.getDefault(), getString(R.string.change_server_message), d);
                        AlertDialog.Builder(this)
                                .setTitle(R.string.change_server)
                                .setMessage(message)
                                .setPositiveButton(R.string.yes) { dialog, which ->
                                    val app = application as SurveyApp;
                                    // Takes effect only on Yes. The new server and name are
                                    // stored, the API is reset and the stored credentials are
                                    // removed, all before the broadcast reads app.server and the
                                    // server name back.
                                    app.server = d;
                                    app.setServerName(name);
                                    app.resetApi();
                                    app.removeCredentials();
                                    // broadcast it on the listener
                                    val server = Intent("info.obvobex.surveyapp.reporting_server");
                                    server.putExtra("info.obvobex.surveyapp.reporting_server", app.server)
                                    server.putExtra("info.obvobex.surveyapp.reporting_server_name", app.getServerName())
                                    sendBroadcast(server)
                                }
                                .setNegativeButton(R.string.no, null)
                                .setOnDismissListener {
                                    // The dismiss listener runs after Yes, No or a cancel, so the
                                    // flow always goes on. After Yes, continueFlow checks
                                    // credentials only after they were removed.
                                    if (hasSurvey)
                                        goToExternalSurvey(referringParams);
                                    else
                                        continueFlow()
                                }.show();
                    } catch (e: JSONException) {
                        // getString throws if a value can't be read as a string. No dialog is
                        // shown then, and startup continues normally.
                        e.printStackTrace()
                        continueFlow();
                    }

                } else if (hasSurvey) {
                    goToExternalSurvey(referringParams);
                } else
                    continueFlow();
            } else {
                continueFlow();
            }
        }, this.intent.data, this);
    }

    private fun continueFlow() {
        val app = application as SurveyApp;
        // Order matters: migration comes first, then the credential check, and login is the
        // fallback.
        if (!app.areLegacyTablesMigrated && !triedMigration) {
            migrateDb();
        } else if (app.hasValidCredentials()) {
            checkIfPoisDownloaded()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun migrateDb() {
        // Passing poiCountTask as the context job makes it this coroutine's parent, so cancelling
        // it in onDestroy also stops the migration.
        MainScope().launch(poiCountTask) {
            val migrationSuccessful = withContext(Dispatchers.IO) {
                val appDb = AppDb.getInstance(this@SplashActivity)
                val dbHistoryHandler = DBHistoryHandler.getInstance(this@SplashActivity);
                try {
                    // Each legacy read falls back to an empty list on SQLiteException, so an
                    // unreadable table still lets the other two be copied.
                    val forms = try {
                        dbHistoryHandler.selectAllSurveysAsFormEntities()
                    } catch (ex: SQLiteException) {
                        listOf<FormEntity>()
                    }

                    appDb.formDao().insert(forms)

                    val responses = try {
                        dbHistoryHandler.selectAllResponsesAsFormResponses()
                    } catch (ex: SQLiteException) {
                        listOf<FormResponseEntity>()
                    }

                    appDb.formResponseDao().insert(responses)

                    val pendingForms = try {
                        dbHistoryHandler.selectAllPending()
                    } catch (ex: SQLiteException) {
                        listOf<PendingFormEntity>()
                    }

                    appDb.pendingFormDao().insert(pendingForms)

                    // The legacy tables are dropped only after all three inserts return. Any
                    // exception, from an insert or from the drop, yields false and leaves the flag
                    // unset.
                    dbHistoryHandler.dropAllTables()

                    true
                } catch (ex: Exception) {
                    false
                }
            }

            // On failure the flag stays false, so a later launch can try again.
            if (migrationSuccessful) {
                    (application as SurveyApp).areLegacyTablesMigrated = true
            }

            // Set whatever the result, so the continueFlow call below skips migration and goes on
            // to the credential check.
            triedMigration = true;
            continueFlow()
        }
    }

    /**
     * All four keys are read with getString. A link that passes hasSurvey but lacks survey_name or
     * client_id throws here and falls back to continueFlow. This path skips the migration and
     * credential checks.
     */
    private fun goToExternalSurvey(referringParams: JSONObject) {
        // external survey: go directly to main activity
        try {
            val surveyId = referringParams.getString("survey_id");
            val workId = referringParams.getString("work_id");
            val surveyName = referringParams.getString("survey_name");
            val clientId = referringParams.getString("client_id");
            Log.d("BRANCH", "Survey ID: " + surveyId);
            Log.d("BRANCH", "Work ID: " + workId);
            Log.d("BRANCH", "Survey Name: " + surveyName);
            Log.d("BRANCH", "Client ID: " + clientId);

            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra("survey_id", surveyId);
            intent.putExtra("work_id", workId);
            intent.putExtra("survey_name", surveyName);
            intent.putExtra("client_id", clientId);
            startActivity(intent);
            finish();
        } catch (e: JSONException) {
            e.printStackTrace()
            continueFlow();
        }
    }

    /**
     * Example: a count of 0 opens DownloadsActivity, and a count of 12 opens MainActivity. Either
     * way the splash is finished.
     */
    private fun goToMain(poisCount: Int) {
        if (poisCount > 0)
            startActivity<MainActivity>()
        else
            startActivity<DownloadsActivity>() // go directly to downloads

        finish()
    }

    /** check if POIs were already downloaded and go to the application accordingly **/
    private fun checkIfPoisDownloaded() {
        // The count runs on the IO dispatcher. Navigation resumes on Main through poiCountScope.
        poiCountScope.launch {
            val poisCount = withContext(Dispatchers.IO) {
                AppDb.getInstance(this@SplashActivity).poiDao().count()
            }

            goToMain(poisCount)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later onStart passes the newest link data to
        // initSession.
        setIntent(intent)
    }

    override fun onDestroy() {
        // Cancelling the job stops any migration or count still running, so goToMain or
        // continueFlow is never called on a destroyed activity.
        poiCountTask.cancel()
        super.onDestroy()
    }
}
