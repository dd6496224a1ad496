/*
 * Converts the editing state of a new POI into a Poi model. A round POI keeps its center and
 * radius. A polygon takes the center of its vertex bounds, or the state center when bounds returns
 * null, with radius 0. The URL is null when remoteId is empty, and contact is trimmed.
 */
@file:JvmName("NewPoiViewModelKt")

package info.obvobex.lib.pois.newpoi

import com.google.android.gms.maps.model.LatLng

import info.obvobex.lib.pois.models.Poi
import info.obvobex.lib.pois.models.PoiGroup
import info.obvobex.lib.pois.ui.bounds

internal fun NewPoiViewModel.PoiState.toPoi(poiGroup: PoiGroup?): Poi {
    // Get center if center & radius
    val (center, radius) = if (isRound) {
        Pair(center, radius.toDouble())
    } else {
        // For polygons, use the bounds center as the Poi center
        Pair(bounds(vertices)?.center ?: center, 0.0)
    }

    // Return Poi
    return Poi(
        localId = localId,
        id = id,
        name = name,
        lat = center.latitude,
        lng = center.longitude,
        radius = radius,
        isRound = isRound,
        poiGroupLocalId = poiGroup?.localId,
        poiGroupId = poiGroup?.serverId,
        vertices = if (isRound) "" else vertices.serialize(),
        0.0,
        url = remoteId.takeUnless { it.isEmpty() },
        contact = contact.trim(),
        existsRemotely = true,
        customFields = customFields
    )
}

/**
 * Each vertex becomes "lat lng", and vertices are joined with commas. For example, (1.0, 2.0) and
 * (3.0, 4.0) give "1.0 2.0,3.0 4.0".
 */
private fun List<LatLng>.serialize(): String = joinToString(separator = ",") { "${it.latitude} ${it.longitude}" }
