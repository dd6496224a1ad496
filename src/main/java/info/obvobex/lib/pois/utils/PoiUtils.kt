/*
 * Turns the server's JSON arrays into ApiPoiGroup and ApiPoi lists, one item per array index, and
 * computes the map bounds around a POI's shape. The companion's functions keep no state.
 */
package info.obvobex.lib.pois.utils

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import info.obvobex.lib.pois.network.ApiPoi
import info.obvobex.lib.pois.network.ApiPoiGroup
import org.json.JSONArray
import kotlin.math.cos

class PoiUtils {
    companion object {
        /**
         * Approximate metres in one degree of latitude. A degree of longitude spans this many
         * metres times the cosine of the latitude.
         */
        private const val METERS_PER_DEGREE = 111_320.0

        /**
         * Every field is required, and a missing one makes the JSON getter throw JSONException.
         */
        fun poiGroupsFromJsonArray(array: JSONArray): List<ApiPoiGroup> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            ApiPoiGroup(item.getLong("id"), item.getString("name"), item.getString("color"))
        }

        /**
         * Numbers may come as strings; one that is not a number throws NumberFormatException.
         */
        fun poisFromJsonArray(array: JSONArray): List<ApiPoi> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // Missing corners become an empty string and a missing deactivated counts as 0. A null
            // groupId or remoteId stays null.
            ApiPoi(
                id = item.getString("id").toLong(),
                name = item.getString("name"),
                latitude = item.getString("latitude").toDouble(),
                longitude = item.getString("longitude").toDouble(),
                radius = item.getString("radius").toDouble(),
                corners = item.optString("corners"),
                isRound = item.getString("isRound").toInt(),
                groupId = if (item.isNull("groupId")) null else item.getString("groupId").toLong(),
                area = item.getString("area").toDouble(),
                remoteId = if (item.isNull("remoteId")) null else item.getString("remoteId"),
                deactivated = item.optString("deactivated", "0").toInt()
            )
        }

        /**
         * The box around a circle of radius metres, or around the polygon's corners
         * ("lat lng,lat lng,...").
         */
        fun generateLatLngBounds(center: LatLng, radius: Double, corners: String, isRound: Boolean): LatLngBounds {
            if (isRound) {
                val dLat = radius / METERS_PER_DEGREE
                // For example, a radius of 1113.2 m at latitude 60 gives dLat 0.01 and dLng 0.02,
                // since cos 60° is 0.5.
                val dLng = radius / (METERS_PER_DEGREE * cos(Math.toRadians(center.latitude)))
                return LatLngBounds(
                    LatLng(center.latitude - dLat, center.longitude - dLng),
                    LatLng(center.latitude + dLat, center.longitude + dLng)
                )
            }
            val builder = LatLngBounds.builder()
            corners.split(",").forEach { corner ->
                val (lat, lng) = corner.trim().split(" ").filter { it.isNotEmpty() }
                builder.include(LatLng(lat.toDouble(), lng.toDouble()))
            }
            return builder.build()
        }
    }
}
