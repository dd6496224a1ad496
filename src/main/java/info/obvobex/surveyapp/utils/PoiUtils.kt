package info.obvobex.surveyapp.utils

import com.google.android.gms.maps.model.LatLng
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.surveyapp.db.Poi

object PoiUtils {
    /**
     * A round POI holds the point when it is at most radius metres from the centre; any other POI
     * when the point lies inside its corners.
     */
    fun isInsideGeofence(target: LatLng, poi: Poi): Boolean = MapUtils.isInsideGeofence(target, object : LibraryPoi {
        override val name = poi.name
        override val localGroupId = poi.localGroupId
        override val latitude = poi.latitude
        override val longitude = poi.longitude
        override val radius = poi.radius
        override val isRound = poi.isRound
        override val corners = poi.corners
    })
}
