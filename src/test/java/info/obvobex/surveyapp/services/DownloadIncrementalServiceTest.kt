/*
 * Checks an incremental POI download run by DownloadIncrementalService. POIs 1 and 5 are stored
 * first and poisChangedDate is set. After the service runs, POI 4 has been added, POI 5 removed
 * and POI 1 kept. Three groups are stored, and the change time has moved past its starting value.
 */
package info.obvobex.surveyapp.services

import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.surveyapp.data.signedInApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.utils.toPoiEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadIncrementalServiceTest {

    @Test
    fun addsChangedPoisAndRemovesDeactivatedOnes() {
        val app = signedInApp()
        val dao = AppDb.getInstance(app).poiDao()
        runBlocking(Dispatchers.IO) {
            dao.insert(listOf(
                ApiPoi(1, "Central Warehouse", 14.6349, -90.5069, 150.0, "", 1, 10, 70685.8, "WH-001", 0).toPoiEntity(),
                ApiPoi(5, "Old Depot", 14.62, -90.53, 100.0, "", 1, 12, 31415.9, null, 0).toPoiEntity()))
        }
        // The starting change time, which the run must move past.
        app.poisChangedDate = 1705000000L

        DownloadIncrementalService.exec(app)
        runStartedService(app, DownloadIncrementalService::class.java)

        runBlocking(Dispatchers.IO) {
            // POI 5 was stored before and is missing after; POI 4 is new.
            assertEquals(listOf(1L, 4L), dao.getPoisFromServerIds((1L..7L).toList()).mapNotNull { it.serverId }.sorted())
            assertEquals(3, AppDb.getInstance(app).poiGroupDao().count())
        }
        assertTrue(app.poisChangedDate > 1705000000L)
    }
}
