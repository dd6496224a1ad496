/*
 * Uploads locally stored form responses and their pictures as a foreground service, then reports
 * each result by app-wide broadcasts. onCreate and onStartCommand both promote the service to the
 * foreground with an ongoing upload notification before any work runs. onHandleIntent loads the
 * current client and user's pending responses, submits each through sendForm, and then sends every
 * stored picture locator through sendFormPicture. A successful form submission can add new
 * locators to the database, which is why forms are sent before pictures. The companion-level
 * running flag is shared by all instances and is exposed read-only for observers.
 */
package info.obvobex.surveyapp.services

import android.app.ActivityManager
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.ListenableWorker

import info.obvobex.formslib.models.PictureResponseLocator
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.surveyapp.R
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.data.api.Api
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.db.getDb
import info.obvobex.surveyapp.models.FormResponseModel
import info.obvobex.surveyapp.models.toFormResponseModel
import info.obvobex.surveyapp.utils.FormsUtils

import org.jetbrains.anko.intentFor

/**
 * Service used to submit responses stored in the db
 *
 */
class FormsUploadService : IntentService("forms_upload_service") {


    override fun onCreate() {
        super.onCreate()

        createNotification()
    }

    /**
     * Promotes again on every start request, since a service started with startForegroundService
     * must call startForeground each time.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotification()
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification() {
        createChannel()
        startForeground(
            NOTIFICATION_ID,
            buildNotification()
        )
    }

    /**
     * Runs on the IntentService worker thread, so the network and database calls below can block.
     * An exception other than a duplicate response ends the whole pass, so later forms and
     * pictures wait for the next run.
     */
    override fun onHandleIntent(intent: Intent?) {
        val dao = AppDb.getInstance(this).formResponseDao()
        val app = applicationContext as SurveyApp
        try {
            // Skips the pass if the shared flag already reads true; postValue updates it
            // asynchronously on the main thread.
            if (_running.value != true) {
                _running.postValue(true)
                // Nothing is uploaded while either the client or the user is null, but the finally
                // block still resets the flag.
                app.client?.let { client ->
                    app.user?.let { user ->
                        val pendingForms = dao.allFromUser(client, user)

                        for (formResponseEntity in pendingForms) {
                            sendForm(formResponseEntity)
                        }

                        // Picture locators are read without a client or user filter, so pictures
                        // stored for any user are sent here.
                        val locators = getDb(this).allPictureResponseLocators()
                        for (locator in locators) {
                            sendFormPicture(null, locator)
                        }
                    }

                }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, e.message.toString())
            e.printStackTrace()
        } finally {
            // Runs on success, skip and failure alike, so observers always see the flag return to
            // false.
            _running.postValue(false)
        }
    }

    private fun broadcastSentForm(form: FormResponseModel) {
        val intent = Intent()
            .setAction(ACTION_FORM_SENT)
            .putExtra(EXTRA_FORM_RESPONSE, form)
        applicationContext.sendBroadcast(intent)
    }

    private fun broadcastSentPicture(formName: String?, success: Boolean) {

        formName?.let { formName ->
            val intent = Intent()
                .setAction(ACTION_FORM_PICTURE_SENT)

                .putExtra(EXTRA_FORM_NAME, formName)
                .putExtra(EXTRA_FORM_SUCCESS, success)
            applicationContext.sendBroadcast(intent)
        }
    }

    /**
     * Returns true when the server accepted the response or reported a duplicate, and false on a
     * rejected submission. In both of the true cases the stored row is deleted, so it is not sent
     * again.
     */
    private fun sendForm(form: FormResponseEntity): Boolean {
        val dao = AppDb.getInstance(this).formResponseDao()
        val app = applicationContext as SurveyApp
        try {
            val response: Api.FormUploadResponse =
                app.api.submitResponse(form.toLibApiFormResponse(), form.poiId)
            if (response.success) {
                dao.deleteResponse(form)
                if (!response.pictureResponseLocators.isNullOrEmpty()) {
                    // The locators come from the server's reply and are stored here for the
                    // picture pass that follows in onHandleIntent.
                    processLocators(form.response, response.pictureResponseLocators)
                }
                broadcastSentForm(form.toFormResponseModel())
            }
            return response.success
        } catch (e: Api.DuplicateResponseException) {
            dao.deleteResponse(form)
        }

        return true
    }

    /**
     * Pairs the picture items parsed from the response string with the server's map of locator
     * lists keyed by Long, then saves the combined list in one call.
     */
    private fun processLocators(
        response: String,
        locators: Map<Long, List<PictureResponseLocator>>
    ) {
        if (locators.isNotEmpty()) {
            val pictureItems = FormsUtils.parseOnlyPictureItemsFromResponse(response)
            val zippedLocatorList = FormsUtils.fillPictureResponseLocators(pictureItems, locators)
            getDb(this).addManyPictureResponseLocators(zippedLocatorList)

        }
    }


    /**
     * formId is always null when called from onHandleIntent, so the upload relies on the locator
     * alone.
     */
    private fun sendFormPicture(
        formId:Long?=null,
        locator: PictureResponseLocator
    ) {

        val app = applicationContext as SurveyApp

        try {
            //reduce the encoded size of the images
            val encodedPhoto =
                ImageUtils.getEncodedBitmap(app, locator.uri, locator.path)

            //upload only if encodedPhoto is not null
            val success = encodedPhoto != null && app.api.submitPhoto(
                formId,
                locator,
                encodedPhoto
            )

            //remove locator from table if upload was successful
            if (success) {
                // Deleting only after a successful upload keeps the locator for a retry on the
                // next run.
                getDb(this).deletePictureResponseLocator(locator)
                broadcastSentPicture(locator.name, true)
                ListenableWorker.Result.success()
            } else {
                // Covers both a null encoding and a server refusal; the logged flag tells the two
                // cases apart.
                Log.w(LOG_TAG, "Encoded photo is null: ${encodedPhoto == null}")
                broadcastSentPicture(locator.name, false)
            }
        } catch (e: Exception) {
            Log.w(LOG_TAG, "Exception message: ${e.message}")
            e.printStackTrace()
            //delete locator if exception
            getDb(this).deletePictureResponseLocator(locator)
            broadcastSentPicture(locator.name, false)
        }
    }

    /**
     * Channels exist only from API 26 (O). Creating a channel that already exists with the same ID
     * is harmless, so repeated calls are fine.
     */
    private fun createChannel() {
        // Create a Notification channel
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val name = getString(R.string.notification_channel_name)
            val descriptionText = getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel =
                NotificationChannel(NOTIFICATION_CHANNEL_UPLOAD_FORMS_ID, name, importance)
            mChannel.description = descriptionText
            mChannel.lightColor = ContextCompat.getColor(this, R.color.primaryLightColor)
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar, because the number of uploads is not
     * tracked.
     */
    private fun buildNotification(): Notification {
        createChannel()
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_UPLOAD_FORMS_ID)
            .setOngoing(true)
            .setContentTitle(getString(R.string.uploading_forms))
            .setSmallIcon(R.drawable.ic_baseline_upload_24)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_app))
            .setColor(ContextCompat.getColor(this, R.color.primaryColor))
            .setPriority(Notification.PRIORITY_LOW)
            .setProgress(0, 0, true)
            .build()
    }

    companion object {

        const val LOG_TAG = "FORMS_UPLOADER_LOG"

        private const val NOTIFICATION_CHANNEL_UPLOAD_FORMS_ID = "upload_forms_id"

        /**
         * startForeground needs a non-zero ID, and reusing one ID makes each call update the same
         * notification.
         */
        private const val NOTIFICATION_ID =125

        /**
         * Broadcast actions and extras
         */
        const val ACTION_FORM_SENT = "action_form_sent"
        const val EXTRA_FORM_RESPONSE = "extra_form_response"

        const val ACTION_FORM_PICTURE_SENT = "action_form_picture_sent"
        const val EXTRA_FORM_NAME = "extra_form_name"
        const val EXTRA_FORM_SUCCESS = "extra_form_success"

        private val _running = MutableLiveData(false)
        val running: LiveData<Boolean> = _running

        /**
         * Starts the service only when the ActivityManager does not list it as running, so
         * repeated calls while an upload runs queue no new intents.
         */
        fun exec(context: Context) {
            if(!isServiceRunning(context)) {
                ContextCompat.startForegroundService(context, context.intentFor<FormsUploadService>())
            }
        }

        /**
         * Compares class names with every running service the manager reports, and returns false
         * if the manager is unavailable.
         */
        private fun isServiceRunning(context: Context): Boolean {
            val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager?
            if (manager != null) {
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (FormsUploadService::class.java.name == service.service.className) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
