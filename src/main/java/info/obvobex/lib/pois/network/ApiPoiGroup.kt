package info.obvobex.lib.pois.network

/**
 * A POI group as the server's namedPlaceGroups list sends it; color is "#RRGGBB".
 */
data class ApiPoiGroup(
    val id: Long,
    val name: String,
    val color: String
)
