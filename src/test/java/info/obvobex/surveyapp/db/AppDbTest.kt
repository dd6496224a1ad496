/*
 * Checks how AppDb opens the file quetalito.db in three cases. The first is a file written at
 * version 7 by a plain SQLiteOpenHelper with only the legacy tables. The second moves that file's
 * legacy rows into the Room tables, and the third starts from no file at all. Before each test,
 * the cached AppDb and DBHistoryHandler instances are cleared by reflection, so getInstance opens
 * the file afresh. writeVersion7File must run before AppDb.getInstance, since it creates the
 * legacy tables with one row in each.
 */
package info.obvobex.surveyapp.db

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDbTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun forgetInstances() {
        AppDb::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        DBHistoryHandler::class.java.getDeclaredField("dbHistoryHandlerInstance").apply { isAccessible = true }.set(null, null)
    }

    /** A file left by the pre-Room app (version 7, legacy tables only). */
    private fun writeVersion7File() {
        // Reading writableDatabase runs onCreate on a new file, and the file is closed at once so
        // that AppDb opens it alone.
        object : SQLiteOpenHelper(context, "quetalito.db", null, 7) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL(DBHistoryHandler.DB_CREATE_TABLE_SURVEYS)
                db.execSQL(DBHistoryHandler.DB_CREATE_TABLE_RESPONSES)
                db.execSQL(DBHistoryHandler.DB_CREATE_TABLE_PENDING_SURVEYS)
                // The survey row's POI ids 3,7 and its JSON are expected back from formDao in the
                // move test.
                db.execSQL("INSERT INTO surveys VALUES (5, 'acme', 'Visit', 'c1', '3,7', '', '{\"id\":5}')")
                db.execSQL("INSERT INTO responses (survey_id, name, client, user, timestamp, response) VALUES (5, 'Visit', 'acme', 'ann', 1000, '{}')")
                // The position 2 is read back after the move.
                db.execSQL("INSERT INTO pending_surveys (client, user, survey, response, position) VALUES ('acme', 'ann', '{\"id\":5}', '{}', 2)")
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase.close()
    }

    @Test
    fun version7FileOpensWithItsRowsKept() = runBlocking(Dispatchers.IO) {
        writeVersion7File()
        val appDb = AppDb.getInstance(context)
        val db = appDb.openHelper.writableDatabase
        // Opening the file through Room brings it from version 7 to 12 with the legacy rows still
        // there.
        assertEquals(12, db.version)
        db.query("SELECT COUNT(*) FROM surveys").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        db.query("SELECT COUNT(*) FROM responses").use { it.moveToFirst(); assertEquals(1, it.getInt(0)) }
        // Two POIs with the same server id end up as one row through insertOrUpdate.
        appDb.poiDao().insertOrUpdate(listOf(poi(9), poi(9)))
        assertEquals(1, appDb.poiDao().count())
    }

    /** The one-time copy of the legacy rows, done as SplashActivity.migrateDb does it. */
    @Test
    fun legacyRowsMoveToRoom() = runBlocking(Dispatchers.IO) {
        writeVersion7File()
        val appDb = AppDb.getInstance(context)
        val handler = DBHistoryHandler.getInstance(context)
        // Each legacy table is read through DBHistoryHandler and inserted into its Room DAO; the
        // tables are dropped last, after every read.
        appDb.formDao().insert(handler.selectAllSurveysAsFormEntities())
        appDb.formResponseDao().insert(handler.selectAllResponsesAsFormResponses())
        appDb.pendingFormDao().insert(handler.selectAllPending())
        handler.dropAllTables()

        val form = appDb.formDao().all().single()
        assertEquals(listOf(5L, "3,7", "{\"id\":5}"), listOf(form.id, form.poiIds, appDb.formDao().getFormJson(5)))
        assertEquals(listOf("Visit"), appDb.formResponseDao().allFromUser("acme", "ann").map { it.name })
        assertEquals(listOf(2), appDb.pendingFormDao().selectPendingFormForUser("acme", "ann").map { it.position })
        // The legacy surveys table is gone from sqlite_master after dropAllTables.
        appDb.openHelper.writableDatabase.query("SELECT name FROM sqlite_master WHERE name = 'surveys'").use { assertEquals(0, it.count) }
    }

    @Test
    fun freshFileOpens() = runBlocking(Dispatchers.IO) {
        // Deleting the file first means there is none, so Room creates the schema itself.
        context.deleteDatabase("quetalito.db")
        val appDb = AppDb.getInstance(context)
        appDb.poiGroupDao().insert(listOf(PoiGroup(0, 4, "North", "#ff0000")))
        appDb.poiDao().insert(poi(9).copy(serverGroupId = 4))
        // The POI's serverGroupId 4 resolves to the local id of the group with server id 4.
        assertEquals(appDb.poiGroupDao().getPoiGroupByServerId(4)!!.localId, appDb.poiDao().getPoiGroupLocalId(4))
        // A form that is not stored gives null JSON rather than an error.
        assertEquals(null, appDb.formDao().getFormJson(1))
    }

    /**
     * Only the server id and the name vary; every other field is fixed.
     */
    private fun poi(serverId: Long) = Poi(0, serverId, "P$serverId", 1.0, 2.0, 10.0, 1, null, null, "", 0.0, null, 0.9, 1.9, 1.1, 2.1)
}
