/*
 * Defines a point-of-interest group that is both a Room row and a Parcelable. writeToParcel and
 * createFromParcel must keep the same field order: localId, server-id flag and value, name, color.
 */
package info.obvobex.lib.pois.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import info.obvobex.lib.pois.interfaces.LibraryPoiGroup

/**
 * Stored in the POI_Group table; a localId of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "POI_Group")
data class PoiGroup(
    @PrimaryKey(autoGenerate = true) override val localId: Long = 0L,
    override var serverId: Long?,
    override var name: String,
    override var color: String
) : Parcelable, LibraryPoiGroup {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(localId)
        // Presence flag followed by the value, so a null server id survives the round trip
        serverId?.let {
            writeInt(1)
            writeLong(it)
        } ?: writeInt(0)
        writeString(name)
        writeString(color)
    }

    companion object CREATOR : Parcelable.Creator<PoiGroup> {
        override fun createFromParcel(parcel: Parcel): PoiGroup = with(parcel) {
            // The flag is read before the long, so flag 0 gives a null serverId and the next read
            // is name.
            PoiGroup(readLong(), if(readInt() != 0) readLong() else null, readString()!!, readString()!!)
        }

        override fun newArray(size: Int): Array<PoiGroup?> {
            return arrayOfNulls(size)
        }
    }
}
