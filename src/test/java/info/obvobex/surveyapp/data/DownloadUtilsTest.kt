/*
 * Runs a first download from the local SurveyServer through DownloadUtils and checks what AppDb
 * ends up holding: forms with their POI ids, POI groups, and POIs with bounding boxes. It also
 * checks the app's downloaded flag and change time. The steps run in the order the code needs,
 * login first and then forms, groups and POIs. All of it runs on an IO dispatcher, so the database
 * calls stay off the main thread.
 */
package info.obvobex.surveyapp.data

import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.utils.DownloadUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadUtilsTest {

    @Test
    fun firstDownloadFillsFormsGroupsAndPois() = runBlocking(Dispatchers.IO) {
        val app = signedInApp()
        app.api.login()
        assertTrue(DownloadUtils.downloadForms(app))
        assertTrue(DownloadUtils.downloadPoiGroups(app))
        // The time passed in is read back later as poisChangedDate.
        assertEquals(Pair(true, 1), DownloadUtils.downloadPois(app, 1700000500L))

        val db = AppDb.getInstance(app)
        val form = db.formDao().all().single { it.id == 101L }
        assertEquals(listOf(1L, 2L), form.poiIds!!.split(",").map { it.toLong() })
        assertTrue(db.formDao().getFormJson(101)!!.contains("\"questions\""))
        assertEquals(listOf(10L, 11L, 12L), db.poiGroupDao().getPoiGroups().map { it.serverId })
        val pois = db.poiDao().getPoisFromServerIds((1L..7L).toList())
        // Ids 5 and 6 are asked for but are not stored.
        assertEquals(listOf(1L, 2L, 3L, 4L, 7L), pois.mapNotNull { it.serverId }.sorted())
        // The polygon's box is the box of its corners
        val north = pois.single { it.serverId == 2L }
        // POI 2 is a polygon, so its south-west and north-east corners bound the point 14.65,
        // -90.51 that is looked up next.
        assertEquals(listOf(14.6495, -90.5106, 14.6505, -90.5094), listOf(north.southWestLatitude,
            north.southWestLongitude, north.northEastLatitude, north.northEastLongitude))
        assertEquals(listOf(north), db.poiDao().getPoisWhichBoundsContainLocation(14.65, -90.51))
        assertTrue(app.isPoisDownloaded)
        assertEquals(1700000500L, app.poisChangedDate)

        // A later download of the same POIs updates them in place
        DownloadUtils.downloadPois(app, 1700000600L)
        // Still 5 rows after the second download, so existing rows are updated, not duplicated.
        assertEquals(5, db.poiDao().count())
    }
}
