/*
 * Describes one photo by URI, optional path, gallery flag and time taken, and carries it between
 * Android components as a Parcelable and to and from stored text as JSON via Gson. writeToParcel
 * and CREATOR must handle the fields in the same order, with an int flag written before each
 * nullable field. parseList and parseMap accept either the collection form or a single bare
 * object, which they wrap. Blank or unparseable text gives an empty result.
 */
package info.obvobex.formslib.wizard.ui

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Class holding PhotoInfo, used for underlying data storage with Gson
 */

data class PhotoInfo (
    val uri: String,
    val path: String?,
    @SerializedName("from_gallery")
    var fromGallery: Boolean?,
    @SerializedName("epoch_taken")
    var epochTaken: Long?
    ) : Parcelable{
    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(uri)
        out.writeString(path)
        // Flag 0 means null. Otherwise flag 1 is followed by 1 for true or 0 for false, so null,
        // false and true are written as 0, then 1 0, then 1 1.
        if(fromGallery == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeInt( if(fromGallery == true) 1 else 0)
        }
        if(epochTaken == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            out.writeLong(epochTaken!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhotoInfo> = object : Parcelable.Creator<PhotoInfo> {
            // Reads in the same order as writeToParcel. The uri is required, so a null first
            // string makes the !! throw here.
            override fun createFromParcel(parcel: Parcel) = PhotoInfo(
                parcel.readString()!!,
                parcel.readString(),
                if(parcel.readInt() == 0)
                    null
                else
                    parcel.readInt() != 0,
                if(parcel.readInt() != 0)
                    parcel.readLong()
                else
                    null
            )

            override fun newArray(size: Int) = arrayOfNulls<PhotoInfo>(size)
        }

        fun parseList(gson: Gson, src: String): List<PhotoInfo> {
            if (!src.isNullOrBlank()) {
                try {
                    // A JSON array yields the list. Any other shape that Gson rejects falls
                    // through to the single-object attempt below.
                    return gson.fromJson<List<PhotoInfo>>(src, object :
                        com.google.gson.reflect.TypeToken<List<PhotoInfo>>() {}.type)
                } catch (e: com.google.gson.JsonParseException) {
                    // Try to parse single value
                    try {
                        return listOf(gson.fromJson(src, PhotoInfo::class.java))
                    } catch (e: com.google.gson.JsonParseException) {
                    }
                }
            }
            return emptyList()
        }

        fun parseMap(gson: Gson, src: String): Map<Int, PhotoInfo> {
            if (!src.isNullOrBlank()) {
                try {
                    // Gson converts the JSON object's string keys to Int, so {"0": {...}} gives
                    // key 0.
                    return gson.fromJson<Map<Int,PhotoInfo>>(src, object :
                        com.google.gson.reflect.TypeToken<Map<Int,PhotoInfo>>() {}.type)
                } catch (e: com.google.gson.JsonParseException) {
                    // Try to parse single photoinfo value
                    try {
                        return mapOf(Pair(0, gson.fromJson(src, PhotoInfo::class.java)))
                    } catch (e: com.google.gson.JsonParseException) {
                    }
                }
            }
            return emptyMap()
        }
    }
}
