package info.obvobex.formslib.models

/**
 * A form of the legacy surveys table, without its definition.
 */
class FormSummaryDAO(
    val id: Long,
    val serverID: Long,
    val title: String?,
    val checksum: String?,
    val poiIds: ArrayList<Long>?,
    val poiGroupIds: ArrayList<Long>?
)
