/*
 * Checks FormsUploadService sending stored answers to the local SurveyServer. Each test stores
 * FormResponseEntity rows for the signed-in client and user, asks for the service with exec and
 * runs it. It then compares the pending rows, the files the server received under responses and
 * photos, and the ACTION_FORM_SENT broadcasts the app sent. The timestamp stamp comes from
 * System.nanoTime, so answers from different runs do not share a timestamp.
 */
package info.obvobex.surveyapp.services

import android.graphics.Bitmap
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.data.signedInApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormResponseEntity
import info.obvobex.surveyapp.db.getDb
import info.obvobex.surveyapp.models.FormResponseModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import surveyserver.SurveyServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FormsUploadServiceTest {
    private lateinit var app: SurveyApp
    private val stamp = System.nanoTime()

    @Before
    fun signIn() {
        app = signedInApp()
    }

    /**
     * Every row is form 101, Site inspection, for the signed-in client and user, with id 0 and an
     * optional POI id.
     */
    private fun store(json: String, poiId: Long? = null) = runBlocking(Dispatchers.IO) {
        AppDb.getInstance(app).formResponseDao()
            .insert(FormResponseEntity(0, 101, "Site inspection", "demo", "field1", stamp, null, json, poiId))
    }

    private fun pending() = runBlocking(Dispatchers.IO) { AppDb.getInstance(app).formResponseDao().allFromUser("demo", "field1") }

    /**
     * File names are listed in sorted order; the tests use only their count and their endings.
     */
    private fun received(kind: String) = SurveyServer.receivedDir().resolve(kind).toFile().list()!!.sorted()

    /**
     * Only broadcasts with the sent action are counted.
     */
    private fun sentNotices() = shadowOf(app).broadcastIntents.filter { it.action == FormsUploadService.ACTION_FORM_SENT }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos are decoded from their files, as on a device
    fun sendsStoredAnswersAndTheirPhoto() {
        // A 40 by 30 JPEG in filesDir serves as both the photo file and the signature file.
        val photo = File(app.filesDir, "photo.jpg")
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The object for one picture answer, holding the file as a uri and as a path.
        val props = "{\"uri\":\"file://${photo.path}\",\"path\":\"${photo.path}\"}"
        // A photo answer beside an answer that is no text: its form items cannot be read back
        store("{\"timestamp\":$stamp,\"responseStack\":[{\"id\":1,\"type\":\"takepicture\",\"response\":\"/p.jpg\",\"responseDisplay\":\"/p.jpg\"},{\"id\":3,\"type\":\"grid\",\"response\":{\"1\":[2]}}]}")
        store("{\"timestamp\":$stamp,\"responseStack\":[{\"id\":2,\"type\":\"textbox\",\"response\":\"Ann\",\"responseDisplay\":\"Ann\"}]}")
        // The third answer nests props. Its response is a JSON string of an object keyed 0, and
        // its responseDisplay is a JSON string of an array; quote escapes both as strings. The row
        // is stored with POI id 2.
        store("{\"timestamp\":$stamp,\"responseStack\":[{\"id\":9,\"type\":\"takepicture\"," +
                "\"response\":${org.json.JSONObject.quote("{\"0\":$props}")},\"responseDisplay\":${org.json.JSONObject.quote("[$props]")}}," +
                // A signature as the wizard writes it: response and responseDisplay are the file path.
                "{\"id\":10,\"type\":\"signature\",\"response\":\"${photo.path}\",\"responseDisplay\":\"${photo.path}\"}]}", 2L)
        // The count taken before the upload lets the new files be numbered from it.
        val responsesBefore = received("responses").size

        FormsUploadService.exec(app)
        runStartedService(app, FormsUploadService::class.java)

        assertEquals(emptyList<FormResponseEntity>(), pending())
        // All three answers are sent, and the last file, number responsesBefore + 3, carries POI 2
        // as a quoted string.
        assertEquals(responsesBefore + 3, received("responses").size)
        assertTrue(File(SurveyServer.receivedDir().toFile(), "responses/${responsesBefore + 3}.json").readText().contains("\"poi_id\":\"2\""))
        // Photo files end in -9-0-0.jpg for picture question 9 and in -10-0-0.jpg for signature
        // question 10.
        assertTrue(received("photos").any { it.endsWith("-9-0-0.jpg") })
        assertTrue(received("photos").any { it.endsWith("-10-0-0.jpg") })
        // No picture locators remain once every photo has been sent.
        assertEquals(0, getDb(app).allPictureResponseLocators().size)
        val notices = sentNotices()
        assertEquals(3, notices.size)
        // The first notice carries the sent answer as a FormResponseModel extra.
        assertEquals("Site inspection", notices[0].getParcelableExtra<FormResponseModel>(FormsUploadService.EXTRA_FORM_RESPONSE)!!.name)
    }

    @Test
    fun anAnswerTheServerAlreadyHoldsIsDropped() {
        // The same JSON, with the same stamp, is stored twice.
        val json = "{\"timestamp\":$stamp,\"responseStack\":[{\"id\":2,\"type\":\"textbox\",\"response\":\"Bo\",\"responseDisplay\":\"Bo\"}]}"
        store(json)
        FormsUploadService.exec(app)
        runStartedService(app, FormsUploadService::class.java)
        val responses = received("responses").size

        // The second copy is stored after the first copy was sent.
        store(json)
        FormsUploadService.exec(app)
        runStartedService(app, FormsUploadService::class.java)

        assertEquals(emptyList<FormResponseEntity>(), pending())
        // The server got no second file and the app sent no second notice, yet the copy still left
        // the pending list.
        assertEquals(responses, received("responses").size)
        assertEquals(1, sentNotices().size)
    }
}
