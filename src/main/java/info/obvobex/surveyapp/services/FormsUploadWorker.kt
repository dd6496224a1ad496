/*
 * Uploads one locally stored form response in the background through WorkManager, identified by
 * the database id that scheduleFormUpload puts into the work input. When the server accepts it,
 * the local row is deleted, any picture locators the server returns are matched to the response's
 * picture and signature items and stored, a picture upload is scheduled for them, and a broadcast
 * announces the sent form. The companion object enqueues this work per form and lets observers
 * watch pending uploads through a shared tag.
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
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.gson.Gson
import com.google.gson.JsonParseException

import info.obvobex.formslib.models.FormItemDAO
import info.obvobex.formslib.models.FormResponseDAO
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.PictureResponseLocator
import info.obvobex.surveyapp.data.api.Api
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.DB
import info.obvobex.surveyapp.db.getDb
import info.obvobex.surveyapp.db.FormResponseDao
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.models.FormResponseModel
import info.obvobex.surveyapp.models.toFormResponseModel
import info.obvobex.surveyapp.sender.FormItems
import info.obvobex.surveyapp.sender.SharedQueueInterface

import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue

class FormsUploadWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    private val formResponseDao: FormResponseDao = AppDb.getInstance(context).formResponseDao()
    private val api: Api = (context.applicationContext as SurveyApp).api
    private val db: DB = getDb(context)
    /**
     * Only read here to log its size after a successful send.
     */
    private val responseStack: ConcurrentLinkedQueue<FormResponseEntity> = SharedQueueInterface.responsesStack

    override fun doWork(): Result {
        // Falls back to -1 when no id was supplied; scheduleFormUpload always supplies one.
        val id = inputData.getLong(DATA_FORM_ID, -1L)

        val formResponse = formResponseDao.getByDbId(id)

        return try {
            Log.i(LOG_TAG, "Trying to send response from stack")
            // Exceptions other than DuplicateResponseException are not caught here and leave
            // doWork.
            val apiResponse = api.submitResponse(formResponse.toLibApiFormResponse(), formResponse.poiId)
            if (apiResponse.success) {
                // The row is deleted before locators are stored and broadcast, so a later failure
                // in this block does not resend the form.
                formResponseDao.deleteResponse(formResponse)
                Log.d(LOG_TAG, "sent! size: ${responseStack.size}")
                apiResponse.pictureResponseLocators?.let { locators ->
                    if (locators.isNotEmpty()) {
                        // The ids returned by the database insert are what the picture worker
                        // receives.
                        val ids = storePictureResponseLocators(formResponse.response, locators)
                        FormsPicturesUploadWorker.schedulePicturesUpload(
                            applicationContext,
                            ids
                        )
                    }
                }
                broadcastSentForm(formResponse.toFormResponseModel())
                Result.success()
            } else {
                // A non-success reply asks WorkManager to run this work again later with the same
                // input id.
                Result.retry()
            }
        } catch (e: Api.DuplicateResponseException) {
            // The server already holds this response, so the local copy is dropped and the work
            // ends as success instead of retrying forever.
            formResponseDao.deleteResponse(formResponse)
            Result.success()
        }
    }

    private fun broadcastSentForm(formResponse: FormResponseModel) {
        val intent = Intent()
            .setAction(ACTION_FORM_SENT)
            .putExtra(EXTRA_FORM_RESPONSE, formResponse)
        // Receivers pick this up by filtering on ACTION_FORM_SENT and reading EXTRA_FORM_RESPONSE.
        applicationContext.sendBroadcast(intent)
    }

    private fun storePictureResponseLocators(
        formResponse: String,
        pictureResponseLocators: Map<Long, List<PictureResponseLocator>>,
    ): List<Long> {
        // Match picture items of the response JSON with the returned locators, attach display URI and store them.
        if (pictureResponseLocators.isEmpty()) return listOf()
        val pictureResponseLocatorsWithDisplayUri = mutableListOf<PictureResponseLocator>()
        getPhotoUris(formResponse).forEach {
            // Locators are keyed by form item id and only the first one is used; for a map {7: [a,
            // b]} and an item with id 7, only a is stored.
            val locator = pictureResponseLocators[it.id]?.firstOrNull()
            val responseDisplay = it.responseDisplay
            // Items with no display value, or with no matching locator, are skipped.
            if (locator != null && responseDisplay != null && responseDisplay.isNotEmpty()) {
                try {
                    val imageProps = ImageProps.fromJson(responseDisplay)
                    // If fromJson returns null the locator is dropped rather than stored without a
                    // uri.
                    if (imageProps != null) {
                        locator.uri = imageProps.uri
                        locator.path = imageProps.path
                        pictureResponseLocatorsWithDisplayUri.add(locator)
                    }
                } catch (e: JsonParseException) {
                    Log.w(LOG_TAG, "Exception message: ${e.message}")
                    e.printStackTrace()
                    // When the display value is not ImageProps JSON, the raw string itself becomes
                    // the uri and path stays unchanged.
                    locator.uri = responseDisplay
                    pictureResponseLocatorsWithDisplayUri.add(locator)
                }
            }
        }
        return db.addManyPictureResponseLocators(pictureResponseLocatorsWithDisplayUri)
    }

    private fun getPhotoUris(jsonStr: String): List<FormItemDAO> {
        return try {
            // Item types are matched ignoring case, so "TakePicture" and "SIGNATURE" both count.
            val formItems = Gson().fromJson(jsonStr, FormItems::class.java)
            formItems.responseStack.filter {
                it.type.equals("takepicture", true)
                        || it.type.equals("signature", true)
            }
        } catch (e: JsonParseException) {
            Log.w(LOG_TAG, "Exception message: ${e.message}")
            e.printStackTrace()
            // Malformed JSON yields an empty list, so no locators are stored for this response.
            LinkedList()
        }
    }

    companion object {

        fun scheduleFormUpload(context: Context, formId: Long) {
            val tagId = formId.toString()
            val uploadWorkRequest = OneTimeWorkRequestBuilder<FormsUploadWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setInputData(
                    Data.Builder().putLong(DATA_FORM_ID, formId).build()
                )
                .addTag(FORMS_WORKER_TAG)
                .addTag(tagId)
                .build()
            // KEEP means scheduling the same form again while its work is still pending is
            // ignored; form id 42 gives the unique name "forms_upload_worker_tag_42".
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${FORMS_WORKER_TAG}_$tagId",
                ExistingWorkPolicy.KEEP,
                uploadWorkRequest
            )
        }

        /**
         * Every upload carries FORMS_WORKER_TAG, so this reports all forms whose upload is running
         * or waiting.
         */
        fun getScheduledLiveData(context: Context): LiveData<List<WorkInfo>> {
            return WorkManager.getInstance(context).getWorkInfosLiveData(
                WorkQuery.Builder
                    .fromTags(listOf(FORMS_WORKER_TAG))
                    .addStates(listOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED))
                    .build()
            )
        }

        const val ACTION_FORM_SENT = "action_form_sent"
        const val EXTRA_FORM_RESPONSE = "extra_form_response"
        private const val DATA_FORM_ID = "data_form_id"
        const val LOG_TAG = "FORMS_UPLOADER_LOG"
        private const val FORMS_WORKER_TAG = "forms_upload_worker_tag"
    }
}

/**
 * Fields are passed by position to FormResponseDAO; poiId is not among them and is passed
 * separately to submitResponse in doWork.
 */
fun FormResponseEntity.toLibApiFormResponse(): FormResponseDAO = FormResponseDAO(
    id,
    formId,
    name,
    timestamp,
    response
)
