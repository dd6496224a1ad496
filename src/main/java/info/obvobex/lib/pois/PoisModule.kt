package info.obvobex.lib.pois

import info.obvobex.lib.pois.interfaces.LibraryPoi
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

/**
 * Implemented by the application to give the library its POIs and POI groups.
 */
interface PoisModule {
    val poiRepository: PoiRepository

    interface PoiRepository {
        fun getPoiGroupsByIds(ids: List<Long>): List<LibraryPoiGroup>
        fun getPoisByIds(ids: List<Long>): List<LibraryPoi>
        fun getPoiGroupsByLocalIds(localIds: List<Long>): List<LibraryPoiGroup>
        fun getPoisContainingLocationByIdsOrGroupIds(latitude: Double, longitude: Double, poiIds: List<Long>, groupIds: List<Long>): List<LibraryPoi>
    }
}
