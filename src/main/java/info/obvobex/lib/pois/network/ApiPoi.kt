package info.obvobex.lib.pois.network

/**
 * A POI as the server's /api/pois sends it. isRound 1 is a circle of radius metres around the
 * centre, otherwise a polygon of corners ("lat lng,lat lng,..."); deactivated other than 0 means
 * the POI was removed on the server.
 */
data class ApiPoi(
    val id: Long,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
    val corners: String,
    val isRound: Int,
    val groupId: Long?,
    val area: Double,
    val remoteId: String?,
    val deactivated: Int
)
