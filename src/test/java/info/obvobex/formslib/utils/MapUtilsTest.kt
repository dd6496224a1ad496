/*
 * Checks MapUtils against a Poi that is either a polygon (isRound 0, corners as comma-separated
 * "lat lon" pairs) or a circle (isRound 1, radius in metres around latitude and longitude). Each
 * test asks whether a point lies inside. For a point outside, it also checks the distance in
 * metres to the fence's edge, within a tolerance.
 */
package info.obvobex.formslib.utils

import com.google.android.gms.maps.model.LatLng
import info.obvobex.surveyapp.db.Poi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapUtilsTest {

    /**
     * Only the shape fields vary. The centre (10, 20) and the bounding-box fields stay fixed for
     * every Poi built here.
     */
    private fun poi(isRound: Int, radius: Double, corners: String) = Poi(
        localId = 1, serverId = 7, name = "Plaza", latitude = 10.0, longitude = 20.0, radius = radius,
        isRound = isRound, localGroupId = null, serverGroupId = null, corners = corners, area = 0.0,
        remoteId = null, southWestLatitude = 9.99, southWestLongitude = 19.99,
        northEastLatitude = 10.02, northEastLongitude = 20.02
    )

    @Test
    fun pointInsidePolygonIsInsideAndOneOutsideGetsItsDistance() {
        // A square 0.01° on each side, from (10.0, 20.0) to (10.01, 20.01), so (10.005, 20.005) is
        // its middle.
        val square = poi(0, 0.0, "10.0 20.0,10.0 20.01,10.01 20.01,10.01 20.0")

        assertTrue(MapUtils.isInsideGeofence(LatLng(10.005, 20.005), square))
        // Same latitude as the middle, but 0.01° east of the square's east edge at longitude
        // 20.01.
        val outside = LatLng(10.005, 20.02)
        assertFalse(MapUtils.isInsideGeofence(outside, square))
        // 0.01° of longitude at latitude 10 is about 1096 m
        assertEquals(1096.0, MapUtils.shortestDistanceToGeofence(outside, square), 10.0)
    }

    @Test
    fun circleHoldsPointsWithinItsRadiusAndMeasuresFromItsRim() {
        // Empty corners, so only the 100 m radius around (10, 20) shapes this fence.
        val circle = poi(1, 100.0, "")

        // 0.0005° of latitude is about 55 m north of the centre, well within the 100 m radius.
        assertTrue(MapUtils.isInsideGeofence(LatLng(10.0005, 20.0), circle))
        val outside = LatLng(10.002, 20.0)
        assertFalse(MapUtils.isInsideGeofence(outside, circle))
        // 0.002° of latitude is about 221 m from the centre, 121 m from the rim
        assertEquals(121.0, MapUtils.shortestDistanceToGeofence(outside, circle), 2.0)
    }
}
