package info.obvobex.surveyapp.db

/**
 * An ID from this app and the same ID from the server
 */
data class IdPair(
    val localId: Long,
    val serverId: Long
)
