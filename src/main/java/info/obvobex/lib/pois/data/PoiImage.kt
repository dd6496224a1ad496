/*
 * Defines an image attached to a point of interest, stored as a Room row and passed as a
 * Parcelable. It keeps both a local and a server id for the image and for its point. It tracks a
 * sync status and a removal flag. The parcel write and read steps must mirror each other field for
 * field.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "POI_Image")
data class PoiImage(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "local_id") var localId: Long = 0L,
    @ColumnInfo(name = "server_id") var serverID: Long? = null,
    @ColumnInfo(name = "uri") var uri: String,
    @ColumnInfo(name = "local_poi_id") var localPoiId: Long = 0,
    @ColumnInfo(name = "poi_id") var poiId: Long = 0,
    @ColumnInfo(name = "status") var status: SyncStatus = SyncStatus.SYNCED,
    @ColumnInfo(name = "is_removed") var isRemoved: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with (dest) {
        writeLong(localId)
        // Presence flag followed by the value, so a null server id survives the round trip
        serverID?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)
        writeString(uri)
        writeLong(localPoiId)
        writeLong(poiId)
        // Written as the enum name, so the read side uses valueOf; a name that matches no constant
        // throws there.
        writeString(status.name)
        // Boolean stored as 1 or 0; the read side treats any nonzero int as true.
        writeInt(if(isRemoved) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PoiImage> {
        override fun createFromParcel(parcel: Parcel): PoiImage = with(parcel){
            // Arguments follow the write order; for example, a flag of 0 makes serverID null, and
            // the next string read is uri.
            PoiImage(
                readLong(), if (readInt() != 0) readLong() else null, readString()!!,
                readLong(), readLong(), SyncStatus.valueOf(readString()!!), readInt() != 0)
        }

        override fun newArray(size: Int): Array<PoiImage?> {
            return arrayOfNulls(size)
        }
    }

}
