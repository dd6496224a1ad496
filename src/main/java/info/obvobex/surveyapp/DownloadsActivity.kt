/*
 * Runs a staged download of survey data for the survey named in the launching intent, then opens
 * MainActivity with the same four extras. onCreate reads the extras and calls tryDownload, which
 * checks connectivity and either starts downloadAll or shows an error with a retry button that
 * loops back into tryDownload. downloadAll logs in and runs up to three stages on the IO
 * dispatcher. downloadStage and currentPage keep their values across retries, so finished stages
 * are skipped and POI paging resumes. The coroutine is a child of mTask, which onDestroy cancels.
 */
package info.obvobex.surveyapp

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.main_lists.MainActivity
import info.obvobex.surveyapp.utils.DownloadUtils
import info.obvobex.surveyapp.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.startActivity

class DownloadsActivity : AppCompatActivity() {

    private var surveyID: String? = null
    private var workID: String? = null
    private var surveyName: String? = null
    private var clientID: String? = null
    /**
     * Stage 0 downloads forms, 1 downloads POI groups and 2 downloads POIs. It only ever
     * increases, so once forms and groups are done a retry goes straight to POIs.
     */
    var downloadStage = 0
    /**
     * The page passed to downloadPois; it is replaced by the second value that call returns.
     */
    var currentPage = 0

    //coroutines stuff
    private val mTask = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        val extras = intent.extras
        if (extras != null) {
            surveyID = extras.getString("survey_id")
            workID = extras.getString("work_id")
            surveyName = extras.getString("survey_name")
            clientID = extras.getString("client_id")
        }

        tryDownload()
    }


    private fun tryDownload() {
        if (NetworkUtils.isConnected(this)) {
            findViewById<TextView>(R.id.txtDownloadMainMessage).text = getString(R.string.starting_download)
            findViewById<TextView>(R.id.txtDownloadMessage).text = ""
            findViewById<ProgressBar>(R.id.progressBarDownloading).visibility = View.VISIBLE
            downloadAll()
        } else {
            showErrorMessage(getString(R.string.download_not_connected))
        }
    }

    private fun showErrorMessage(message: String) {
        findViewById<TextView>(R.id.txtDownloadMainMessage).text = message
        findViewById<TextView>(R.id.txtDownloadMessage).visibility = View.GONE
        findViewById<Button>(R.id.btnTryAgain).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressBarDownloading).visibility = View.INVISIBLE

        // A new listener replaces the old one each time an error is shown. It also shows the
        // message view again that was hidden above.
        findViewById<Button>(R.id.btnTryAgain).setOnClickListener{
            findViewById<TextView>(R.id.txtDownloadMessage).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnTryAgain).visibility = View.GONE
            tryDownload()
        }
    }


    private fun downloadAll() {
        // A child of mTask, so leaving the screen cancels it.
        MainScope().launch(mTask) {
            val result = withContext(Dispatchers.IO) {
                val survApp = application as SurveyApp
                survApp.api.login()

                // If forms fail, the stage stays 0 and the block returns false, so a retry starts
                // with forms again.
                if (downloadStage == 0)
                {
                    // This block runs on an IO thread, so view updates are posted to the UI
                    // thread.
                    runOnUiThread { updateMessage(getString(R.string.downloading_forms)) }
                    if (DownloadUtils.downloadForms(survApp))
                        downloadStage++
                    else
                        return@withContext false
                }

                // Seconds since the epoch, taken fresh on each attempt.
                val timeNow = System.currentTimeMillis()/1000
                if (downloadStage == 1)
                {
                    runOnUiThread { updateMessage(getString(R.string.downloading_poi_groups)) }
                    DownloadUtils.downloadPoiGroups(survApp)
                    downloadStage++
                }

                var allDone = true
                if (downloadStage == 2)
                {
                    runOnUiThread { updateMessage(getString(R.string.downloading_pois)) }
                    val poisResult = DownloadUtils.downloadPois(survApp, timeNow, currentPage)
                    // The first value is the completion flag; false leads to the error screen,
                    // whose retry resumes at currentPage.
                    allDone = poisResult.first
                    // remember the page reached so a retry resumes from there
                    currentPage = poisResult.second
                }

                return@withContext allDone
            }

            // This runs back on MainScope's main dispatcher, so views can be changed directly
            // here.
            if (result)
                goToMain()
            else
                showErrorMessage(getString(R.string.error_while_downloading))
        }
    }

    fun updateMessage(message : String) {
        findViewById<TextView>(R.id.txtDownloadMessage).text = message
    }


    private fun goToMain() {
        // Any extra that was missing from the launching intent is passed on as null.
        startActivity<MainActivity>("survey_id" to surveyID, "work_id" to workID, "survey_name" to surveyName, "client_id" to clientID)
        finish()
    }

    override fun onDestroy() {
        // Cancelling the parent job also cancels the coroutine started by downloadAll.
        mTask.cancel()
        super.onDestroy()
    }



}
