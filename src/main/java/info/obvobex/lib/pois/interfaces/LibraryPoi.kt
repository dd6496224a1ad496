package info.obvobex.lib.pois.interfaces

/**
 * A POI as the library reads it: a circle (isRound = 1, centre and radius in metres) or a polygon
 * whose corners are written "lat lng,lat lng,...".
 */
interface LibraryPoi {
    val name: String
    val localGroupId: Long?
    val latitude: Double
    val longitude: Double
    val radius: Double
    val isRound: Int
    val corners: String
}
