package info.obvobex.formslib.utils

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import info.obvobex.lib.pois.interfaces.LibraryPoi
import kotlin.math.cos
import kotlin.math.hypot

object MapUtils {

    private const val EARTH_RADIUS_M = 6371009.0

    /**
     * A circle POI holds the point when its centre is at most radius metres away; a polygon POI
     * when the point lies inside its corners.
     */
    fun isInsideGeofence(point: LatLng, poi: LibraryPoi): Boolean {
        if (poi.isRound == 1) return distance(point, LatLng(poi.latitude, poi.longitude)) <= poi.radius
        val corners = corners(poi.corners)
        var inside = false
        var j = corners.size - 1
        for (i in corners.indices) {
            val a = corners[i]
            val b = corners[j]
            if ((a.latitude > point.latitude) != (b.latitude > point.latitude) &&
                point.longitude < (b.longitude - a.longitude) * (point.latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Metres from the point to the POI's edge: the circle's rim, or the nearest side of the
     * polygon (measured on a flat projection around the point).
     */
    fun shortestDistanceToGeofence(point: LatLng, poi: LibraryPoi): Double {
        if (poi.isRound == 1) return (distance(point, LatLng(poi.latitude, poi.longitude)) - poi.radius).coerceAtLeast(0.0)
        val metresPerDegree = Math.toRadians(1.0) * EARTH_RADIUS_M
        val xScale = metresPerDegree * cos(Math.toRadians(point.latitude))
        val xy = corners(poi.corners).map {
            Pair((it.longitude - point.longitude) * xScale, (it.latitude - point.latitude) * metresPerDegree)
        }
        return xy.indices.minOfOrNull { i ->
            val (ax, ay) = xy[i]
            val (bx, by) = xy[(i + 1) % xy.size]
            val lengthSquared = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
            val t = if (lengthSquared == 0.0) 0.0 else (-(ax * (bx - ax) + ay * (by - ay)) / lengthSquared).coerceIn(0.0, 1.0)
            hypot(ax + t * (bx - ax), ay + t * (by - ay))
        } ?: Double.MAX_VALUE
    }

    private fun distance(a: LatLng, b: LatLng): Double {
        val result = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        return result[0].toDouble()
    }

    /** "lat lng,lat lng,..." to points; an empty string gives none. */
    private fun corners(corners: String): List<LatLng> =
        corners.split(",").map { it.trim().split(Regex("\\s+")) }.filter { it.size == 2 }
            .map { LatLng(it[0].toDouble(), it[1].toDouble()) }
}
