@file:JvmName("DownloadUtilsKt")

package info.obvobex.surveyapp.utils

import com.google.android.gms.maps.model.LatLng
import info.obvobex.formslib.models.FormSummary
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import info.obvobex.lib.pois.utils.PoiUtils
import info.obvobex.surveyapp.db.FormEntity
import info.obvobex.surveyapp.db.Poi
import info.obvobex.surveyapp.db.PoiGroup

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

    val northeast = PoiUtils.generateLatLngBounds(
        center = center, radius = this.radius,
        corners = this.corners, isRound = this.isRound == 1
    ).northeast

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
