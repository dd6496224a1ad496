/*
 * Puts two stored answers through the upload worker and checks the result end to end. The answers
 * are inserted through the app database's DAO, and one upload is scheduled per returned row id.
 * The test then polls WorkManager's unique work for each id until both are finished or 20 seconds
 * pass, idling the main looper between polls. Finally it checks that the rows are gone, that the
 * local server gained one response file per answer, and that one sent broadcast went out per
 * answer.
 */
package info.obvobex.surveyapp.services

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import info.obvobex.surveyapp.data.signedInApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormResponseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import surveyserver.SurveyServer

@RunWith(RobolectricTestRunner::class)
class FormsUploadWorkerTest {

    @Test
    fun sendsTheScheduledAnswer() {
        val app = signedInApp()
        // The device as WorkManager expects it, which Robolectric leaves out: the app runs in its
        // default process, on a validated network, and the manifest's start-up provider has run
        app.applicationInfo.processName = app.packageName
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Gives the active network the validated capability.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, validated)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "info.obvobex.surveyapp.androidx-startup")
        val dao = AppDb.getInstance(app).formResponseDao()
        val json = "{\"timestamp\":${System.nanoTime()},\"responseStack\":[{\"id\":2,\"type\":\"textbox\",\"response\":\"Cy\",\"responseDisplay\":\"Cy\"}]}"
        // A photo answer beside an answer that is no text: its form items cannot be read back
        val unreadable = "{\"timestamp\":${System.nanoTime()},\"responseStack\":[{\"id\":1,\"type\":\"takepicture\",\"response\":\"/p.jpg\",\"responseDisplay\":\"/p.jpg\"},{\"id\":3,\"type\":\"grid\",\"response\":{\"1\":[2]}}]}"
        // The values insert returns key each upload below, so the work names depend on them.
        val ids = runBlocking(Dispatchers.IO) { listOf(json, unreadable).map { dao.insert(FormResponseEntity(0, 101, "Site inspection", "demo", "field1", 1L, null, it)) } }
        // Files already in the server's responses folder are counted before scheduling, so the
        // later check counts only this test's uploads.
        val responses = SurveyServer.receivedDir().resolve("responses").toFile().list()!!.size

        ids.forEach { FormsUploadWorker.scheduleFormUpload(app, it) }

        // The name must match the one scheduleFormUpload gives each row id. single() also fails if
        // an id got more than one work entry. The lambda re-reads the states on every call.
        val states = { ids.map { WorkManager.getInstance(app).getWorkInfosForUniqueWork("forms_upload_worker_tag_$it").get().single().state } }
        val deadline = System.currentTimeMillis() + 20_000
        // Stops as soon as every work is finished. After 20 seconds the loop gives up, and the
        // next assertion then reports the states reached.
        while (states().any { !it.isFinished } && System.currentTimeMillis() < deadline) {
            shadowOf(app.mainLooper).idle() // WorkManager starts a worker from the main thread
            Thread.sleep(50)
        }
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), states())
        // Both rows are gone, including the one whose items cannot be read back.
        assertEquals(0, runBlocking(Dispatchers.IO) { dao.count() })
        // Two more files than before: one per answer, the unreadable one included.
        assertEquals(responses + 2, SurveyServer.receivedDir().resolve("responses").toFile().list()!!.size)
        assertEquals(2, shadowOf(app).broadcastIntents.count { it.action == FormsUploadWorker.ACTION_FORM_SENT })
    }
}
