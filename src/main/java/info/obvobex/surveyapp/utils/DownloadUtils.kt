/*
 * Downloads points of interest, POI groups and forms through the app's API and saves them to the
 * local database, mapping each network model to an entity. POIs are fetched page by page until a
 * page comes back empty or shorter than pageSize. The app's download flags are set only after
 * every page has been stored. Each download catches IOException and reports failure through its
 * return value instead of throwing.
 */
package info.obvobex.surveyapp.utils

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import info.obvobex.formslib.models.FormSummary
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import info.obvobex.lib.pois.utils.PoiUtils
import info.obvobex.surveyapp.app.SurveyApp
import info.obvobex.surveyapp.db.AppDb
import info.obvobex.surveyapp.db.FormEntity
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.db.PoiGroup
import java.io.IOException

class DownloadUtils {
    companion object {
        /**
         * Returns success and a page counter that ends one past the last page requested; e.g.
         * startPage 0 and pageSize 1000 with pages of 1000, 1000 and 400 items return (true, 3).
         */
        fun downloadPois(
            context: Context,
            checkedAtTime: Long,
            startPage: Int = 0,
            pageSize: Int = 1000,
            changedDate: Long = 0
        ): Pair<Boolean, Int> {
            val app = context.applicationContext as SurveyApp
            var page = startPage
            try {
                var poisPage: List<ApiPoi>
                do {
                    // page++ passes the current page and advances the counter before the request
                    // runs, so a failing request still leaves page one past it.
                    poisPage = app.api.downloadPois(pageSize, page++, changedDate)
                    if (poisPage.isNotEmpty()) {
                        AppDb.getInstance(context).poiDao().insertOrUpdate(poisPage.map { it.toPoiEntity() })
                    } else break
                } while (poisPage.size >= pageSize)
            } catch (ex: IOException) {
                ex.printStackTrace()
                return Pair(false, page)
            }
            // Reached only when no IOException occurred; checkedAtTime, not the current time,
            // becomes the stored changed date.
            app.isPoisDownloaded = true
            app.poisChangedDate = checkedAtTime
            return Pair(true, page)
        }

        fun downloadPoiGroups(
            context: Context,
            changedDate: Long = 0
        ): Boolean {
            val app = context.applicationContext as SurveyApp
            try {
                val poiGroups = app.api.getPoiGroups(changedDate)
                // All groups arrive in a single unpaged request filtered by changedDate.
                AppDb.getInstance(context).poiGroupDao()
                    .insert(poiGroups.map { it.toPoiGroupEntity() })
            } catch (ex: IOException) {
                ex.printStackTrace()
                return false
            }
            return true
        }

        fun downloadForms(context: Context): Boolean {
            val app = context.applicationContext as SurveyApp
            try {
                val res = app.api.getSurveys()
                // A null response skips the database entirely, and a missing client is stored as
                // an empty string.
                res?.map { it.toFormEntity(app.client ?: "") }?.let {
                    val dao = AppDb.getInstance(context).formDao()
                    // The new list replaces all existing forms.
                    dao.deleteAllAndInsert(it)
                }
            } catch (ex: IOException) {
                return false
            }
            return true
        }
    }
}

/**
 * Copies the summary fields and flattens both id lists into comma-joined strings via toIdsString.
 */
internal fun FormSummary.toFormEntity(client: String) = FormEntity(
    id = this.serverID,
    client = client,
    title = this.title,
    checksum = this.checksum,
    poiIds = this.poiIds.toIdsString(),
    poiGroupIds = this.poiGroupIds.toIdsString(),
    formJsonStr = this.json
)

/**
 * A null list becomes an empty string; otherwise ids are joined with ",", e.g. [3, 7] becomes "3,7".
 */
private fun ArrayList<Long>?.toIdsString() : String {
    return if (this == null) ""
    else this.joinToString(",")
}

/**
 * Local id is 0, and the server id is kept in serverId.
 */
fun ApiPoiGroup.toPoiGroupEntity() =
    PoiGroup(localId = 0, serverId = this.id, name = this.name, color = this.color)

fun ApiPoi.toPoiEntity() : Poi {
    val center = LatLng(this.latitude, this.longitude)
    // Only isRound == 1 counts as round, while the Poi keeps the raw isRound value.
    val southwest = PoiUtils.generateLatLngBounds(
        center = center, radius = this.radius,
        corners = this.corners, isRound = this.isRound == 1
    ).southwest

    // Uses the same arguments as the southwest call, so both corners belong to one bounds box.
    val northeast = PoiUtils.generateLatLngBounds(
        center = center, radius = this.radius,
        corners = this.corners, isRound = this.isRound == 1
    ).northeast

    // localId is 0 and localGroupId is null; only the server group id is known here.
    return Poi(
        localId = 0, serverId = this.id, name = this.name,
        latitude = this.latitude, longitude = this.longitude,
        radius = this.radius, isRound = this.isRound,
        localGroupId = null, serverGroupId = this.groupId,
        corners = this.corners, area = this.area,
        remoteId = this.remoteId,
        southWestLatitude = southwest.latitude,
        southWestLongitude = southwest.longitude,
        northEastLatitude = northeast.latitude,
        northEastLongitude = northeast.longitude,
    )
}
