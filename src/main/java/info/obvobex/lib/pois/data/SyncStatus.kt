package info.obvobex.lib.pois.data

/**
 * Stored by SyncStatusConverter as its value; UNKNOWN is stored as null.
 */
enum class SyncStatus(val value: Int?) {
    SYNCED(0),
    UNKNOWN(null)
}
