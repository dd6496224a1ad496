package info.obvobex.surveyapp.utils

import com.google.android.gms.maps.model.LatLng
import info.obvobex.formslib.utils.MapUtils
import info.obvobex.surveyapp.db.Poi

object PoiUtils {
    /**
     * The exact circle or polygon test, after the bounding-box query.
     */
    fun isInsideGeofence(latLng: LatLng, poi: Poi): Boolean = MapUtils.isInsideGeofence(latLng, poi)
}
