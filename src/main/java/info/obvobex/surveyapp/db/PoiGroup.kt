package info.obvobex.surveyapp.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup
import kotlinx.parcelize.Parcelize

/**
 * The unique index still admits many NULL serverIds in SQLite, so local-only groups can coexist.
 */
@Entity(indices = [Index(value = ["serverId"], unique = true)])
@Parcelize
data class PoiGroup(
        @PrimaryKey(autoGenerate = true)
        override val localId: Long = 0,
        override var serverId: Long?,

        override var name: String,
        override var color: String
) : Parcelable, LibraryPoiGroup
