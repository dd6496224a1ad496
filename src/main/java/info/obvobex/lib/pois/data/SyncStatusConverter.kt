/*
 * Lets Room store SyncStatus as its integer value, mapping null or unmatched integers back to
 * UNKNOWN.
 */
package info.obvobex.lib.pois.data

import androidx.room.TypeConverter

class SyncStatusConverter{
    @TypeConverter
    fun fromInt(value : Int?) : SyncStatus {
        return SyncStatus.values().firstOrNull { it.value == value } ?: SyncStatus.UNKNOWN
    }

    @TypeConverter
    fun toInt(status : SyncStatus) : Int? {
        return status.value
    }
}
