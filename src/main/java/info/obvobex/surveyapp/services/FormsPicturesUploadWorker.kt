/*
 * Uploads one stored picture per WorkManager job. schedulePicturesUpload enqueues a unique job per
 * locator id that waits for a connected network. doWork loads that locator, encodes and submits
 * the image, deletes the locator on success or on an exception, and broadcasts the outcome with
 * the locator's name. getScheduledLiveData lets callers observe jobs under the shared tag that are
 * still enqueued or running.
 */
package info.obvobex.surveyapp.services

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters

import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.surveyapp.data.api.Api
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.db.getDb

class FormsPicturesUploadWorker(val context: Context, params: WorkerParameters):
    Worker(context, params){

    private val api:Api = (context.applicationContext as SurveyApp).api
    private val db: DB = getDb(context)

    companion object {
        private const val PICTURES_WORKER_TAG = "forms_pictures_upload_worker_tag"
        const val DATA_PICTURE_ID = "data_picture_id"
        const val ACTION_FORM_PICTURE_SENT = "action_form_picture_sent"
        const val EXTRA_FORM_NAME = "extra_form_name"
        const val EXTRA_FORM_SUCCESS = "extra_form_success"


        // Each id becomes its own job named from the tag and the id. With KEEP, scheduling an id
        // whose job is already pending leaves the existing job and drops the new request. The id
        // is also added as a tag so a single job can be found by it.
        fun schedulePicturesUpload(context: Context, ids: List<Long>) {
            for(id in ids){
                val formUploadWork = OneTimeWorkRequest.Builder(FormsPicturesUploadWorker::class.java)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .setInputData(Data.Builder().putLong(DATA_PICTURE_ID, id).build())
                    .addTag(PICTURES_WORKER_TAG)
                    .addTag(id.toString())
                    .build()

                WorkManager.getInstance(context).enqueueUniqueWork("${PICTURES_WORKER_TAG}_$id", ExistingWorkPolicy.KEEP, formUploadWork)
            }
        }

        fun getScheduledLiveData(context: Context):LiveData<List<WorkInfo>>{
            // Only jobs carrying the shared tag in RUNNING or ENQUEUED state are reported, so
            // finished, failed or cancelled uploads drop out of the list.
            val workQuery = WorkQuery.Builder
                .fromTags(listOf(PICTURES_WORKER_TAG))
                .addStates(listOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED))
                .build()
            return WorkManager.getInstance(context).getWorkInfosLiveData(workQuery)
        }
    }

    override fun doWork(): Result {
        // -1 is the default when the input has no id; if no locator is found the job still reports
        // success, so it is not retried.
        val picId = inputData.getLong(DATA_PICTURE_ID, -1L)
        val locator = db.getPictureResponseLocator(picId)
        locator?.let {
            return try {
                val encodedPicture: String? = ImageUtils.getEncodedBitmap(applicationContext, it.uri, it.path)
                val result = api.submitPhoto(null, it, encodedPicture)
                // When the server refuses, the locator is kept and retry() asks WorkManager to run
                // the job again later, with no broadcast.
                if (result) {
                    db.deletePictureResponseLocator(it)
                    broadcastSentPicture(it.name, true)
                    Result.success()
                }
                else Result.retry()
            } catch (e: Exception) {
                Log.w("FORMS_UPLOADER_LOG", "Exception message: ${e.message}")
                e.printStackTrace()
                // Any exception ends the job for good: the locator is deleted, a failure broadcast
                // is sent, and failure() stops further retries.
                db.deletePictureResponseLocator(it)
                broadcastSentPicture(it.name, false)
                Result.failure()
            }
        }
        return Result.success()
    }

    private fun broadcastSentPicture(formName: String?, success: Boolean){
        //Notify using a broadcast that a picture item has been sent
        formName?.let {
            Intent()
                .setAction(ACTION_FORM_PICTURE_SENT)
                .putExtra(EXTRA_FORM_NAME, it)
                .putExtra(EXTRA_FORM_SUCCESS, success)
                .also { intent ->
                    applicationContext.sendBroadcast(intent)
                }
        }
    }
}
