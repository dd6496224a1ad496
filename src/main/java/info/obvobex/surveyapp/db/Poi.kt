/*
 * Point of interest stored in the pois table and parcelable between Android components. Its
 * south-west and north-east coordinates form the bounding box that PoiDao uses for location
 * queries.
 */
package info.obvobex.surveyapp.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import info.obvobex.lib.pois.interfaces.LibraryPoi
import kotlinx.parcelize.Parcelize

/**
 * The unique index on serverId still allows many rows whose serverId is null, because SQLite
 * treats NULLs as distinct.
 */
@Parcelize
@Entity(tableName = "pois", indices = [Index(value = ["serverId"], unique = true)])
data class Poi (
    @PrimaryKey(autoGenerate = true) val localId: Long,
    val serverId: Long?,
    override val name: String,
    override val latitude: Double,
    override val longitude: Double,
    override val radius: Double = 10.0,
    override val isRound: Int = 1, // 0 = false, 1 = true
    override var localGroupId: Long?,
    val serverGroupId: Long?,
    override var corners: String,
    val area: Double,
    val remoteId: String?,
    val southWestLatitude: Double,
    val southWestLongitude: Double,
    val northEastLatitude: Double,
    val northEastLongitude: Double
) : Parcelable, LibraryPoi
