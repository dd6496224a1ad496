/*
 * Uploads stored survey responses and then their pictures. run() loops while a network is
 * connected. It takes entries from the shared queue, refilling it from the database with nextFive
 * for the current client and user, and submits the head entry. The entry is deleted from both
 * database and queue once the server accepts it or reports it as a duplicate. For an accepted
 * response, picture and signature items are matched to the locators the server returns, stored,
 * and uploaded; any locators still stored are sent again at the end of each run.
 */
package info.obvobex.surveyapp.sender

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonParseException

import info.obvobex.formslib.models.FormItemDAO
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.PictureResponseLocator
import info.obvobex.formslib.utils.ImageUtils
import info.obvobex.surveyapp.data.api.Api
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.getDb
import info.obvobex.surveyapp.db.FormResponseDao
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.services.toLibApiFormResponse

import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The object that handles sending the surveys to the server
 */
class CompleteSurveySender(
    private val context: Context,
    private val responseStack: ConcurrentLinkedQueue<FormResponseEntity>
) : PhoneStateListener(), Runnable {

    ///////////////////////////////////////////////////////////////////////////
    // Vars
    ///////////////////////////////////////////////////////////////////////////
    private val api: Api

    init {
        // The api client comes from the application object, so the application context must be a
        // SurveyApp or this cast throws.
        this.api = (context.applicationContext as SurveyApp).api
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Registers this object with the telephony service for signal strength updates.
        tm.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
    }

    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    companion object {
        private const val TAG = "SENDER_LOG"
    }

    override fun run() {
        val formResponseDao: FormResponseDao = AppDb.getInstance(context).formResponseDao()
        // An empty table skips the response loop entirely, but stored picture locators are still
        // sent at the end of run().
        val responses_no = formResponseDao.count()
        if (responses_no > 0) {
            // Runs until connectivity drops, the server refuses an entry, or no rows are left to
            // load for the current client and user.
            while (hasInternet() && (!responseStack.isEmpty() || refillResponseStack())) {
                // peek rather than poll: the entry stays at the head until the server accepts it,
                // so a refusal leaves it queued for the next attempt.
                val formResponseEntity = responseStack.peek()
                if(formResponseEntity != null) {
                    try {
                        Log.i(TAG, "Trying to send response from stack")
                        val formResponse = formResponseEntity.toLibApiFormResponse()
                        val result = api.submitResponse(formResponse, formResponseEntity.poiId)
                        if (result.success) {
                            // The row is deleted before the queue entry is removed, and both
                            // happen only after success, so an accepted response is not submitted
                            // again.
                            formResponseDao.deleteResponse(formResponseEntity)
                            responseStack.remove()
                            Log.d("SENDSURVEYS", "sent! size: " + responseStack.size)
                            // Locators returned by the server are looked up by form item id; when
                            // none come back, no pictures are handled for this response here.
                            result.pictureResponseLocators?.apply {
                                if (this.isNotEmpty()){
                                    val photoUris = getPhotoUris(formResponseEntity.response)
                                    val photoLocators = LinkedList<PictureResponseLocator>()
                                    for (item in photoUris) {
                                        // Only the first locator for each picture or signature
                                        // item is used; items without a locator or with empty
                                        // display text are skipped.
                                        this[item.id]?.firstOrNull()?.let {
                                            item.responseDisplay?.let { displayText ->
                                                if (displayText.isNotEmpty()) {
                                                    try {
                                                        // Display text normally holds ImageProps JSON whose
                                                        // uri and path are copied onto the locator; if
                                                        // fromJson returns null the item is left out.
                                                        ImageProps.fromJson(displayText)?.let { imageProps ->
                                                            it.uri = imageProps.uri
                                                            it.path = imageProps.path
                                                            photoLocators.add(it)
                                                        }
                                                    } catch (e: JsonParseException) {
                                                        Log.w(TAG, "Exception message: ${e.message}")
                                                        e.printStackTrace()
                                                        //Not image props json, use the display text as the uri
                                                        it.uri = displayText
                                                        photoLocators.add(it)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Locators are saved before upload so that any that are not
                                    // accepted remain in the db for the final sweep in run() or a
                                    // later run.
                                    getDb(context).addManyPictureResponseLocators(photoLocators)
                                    sendPhotos(ArrayList(photoLocators))
                                }
                            }
                        } else {
                            // Refused: the entry stays in the db and at the head of the stack
                            // for a later run.
                            break
                        }
                    }catch (e: Api.DuplicateResponseException){
                        //ignore silently, but delete from db
                        formResponseDao.deleteResponse(formResponseEntity)
                        // A duplicate is removed like a success, but no picture locators are
                        // handled for it.
                        responseStack.remove()
                    }
                }
            }
        }
        // Sends every stored locator, including ones left from earlier runs or from uploads in
        // this run that were not accepted; no connectivity check is made here.
        if (getDb(context).pictureResponseLocatorsCount() > 0) {
            val locators = getDb(context).allPictureResponseLocators()
            sendPhotos(locators)
        }
    }

    /**
     * Uploads each locator in order. A locator is deleted when the server accepts it or when
     * encoding or upload throws, and kept for a later attempt when submitPhoto returns false. A
     * null list does nothing.
     */
    private fun sendPhotos(locators : ArrayList<PictureResponseLocator>?){
        locators?.let {
            for (loc in it) {
                try {
                    val encodedPicture: String? = ImageUtils.getEncodedBitmap(context, loc.uri, loc.path)
                    val result = api.submitPhoto(null, loc, encodedPicture)
                    if (result) {
                        getDb(context).deletePictureResponseLocator(loc)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Exception message: ${e.message}")
                    e.printStackTrace()
                    getDb(context).deletePictureResponseLocator(loc)
                }
            }
        }
    }

    private fun getPhotoUris(jsonStr:String): List<FormItemDAO> {
        val photoItems = mutableListOf<FormItemDAO>()
        try {
            val gson = Gson()
            // Gson maps the JSON's responseStack array onto FormItems; e.g. items typed
            // "TakePicture" and "text" yield only the first, since the type match ignores case.
            val formItems = gson.fromJson(jsonStr, FormItems::class.java)
            formItems.responseStack.filterTo(photoItems) {
                it.type.equals("takepicture", ignoreCase = true)
                        ||it.type.equals("signature", ignoreCase = true)
            }
        } catch (e:JsonParseException) {
            Log.w(TAG, "Exception message: ${e.message}")
            e.printStackTrace()
        }

        return photoItems
    }

    /**
     * Gets another chunk from db
     */
    private fun refillResponseStack(): Boolean {
        val app = context.applicationContext as SurveyApp
        val client = app.client
        val user = app.user
        val formResponseDao = AppDb.getInstance(context).formResponseDao()

        if (client != null && user != null) {
            // Adds the next rows for the current client and user; with no client or user set
            // nothing is added, and the loop in run() ends once the queue is empty.
            val res = formResponseDao.nextFive(client, user)
            responseStack.addAll(res)
        }

        // True when the queue holds anything after the refill.
        return !responseStack.isEmpty()
    }

    private fun hasInternet(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo

        // No active network gives false, and so does a network that exists but is not connected.
        return info != null && info.isConnected
    }
}
