package info.obvobex.surveyapp.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * The unique index still admits many NULL serverIds in SQLite, so local-only groups can coexist.
 */
@Entity(indices = [Index(value = ["serverId"], unique = true)])
@Parcelize
data class PoiGroup(
        @PrimaryKey(autoGenerate = true)
        val localId: Long = 0,
        var serverId: Long?,

        var name: String,
        var color: String
) : Parcelable
