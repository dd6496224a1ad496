/*
 * Models one property of a POI JSON schema: Gson builds it from the property's JSON text, and it
 * can be passed between Android components as a Parcelable. mapFromJson walks the keys of a
 * properties object, parses each value through fromJson and stores the result under that key.
 * writeToParcel and CREATOR must use the same field order: the raw type string, a flag and then
 * the int, a flag and then the long, and finally the string list.
 */
package info.obvobex.lib.pois.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class PoiJsonSchemaItem(@SerializedName("type") private val rawType: String, val maxLength: Int?, val maximum: Long?, val enum: List<String>?) : Parcelable {

    /**
     * Lowercased with the default locale on each read, so "String" and "STRING" both give
     * "string".
     */
    val type
        get() = rawType.lowercase(Locale.getDefault())

    // region Parcelable
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rawType)
        // A nullable value is written as a presence flag followed by the value, or as a lone 0.
        // For example, maxLength 50 writes 1 then 50, and null writes only 0. createFromParcel
        // reads the flag before deciding whether to read the value.
        maxLength?.let { parcel.writeInt(1);parcel.writeInt(maxLength) } ?: parcel.writeInt(0)
        maximum?.let { parcel.writeInt(1);parcel.writeLong(maximum) } ?: parcel.writeInt(0)
        parcel.writeStringList(enum)
    }
    // endregion

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PoiJsonSchemaItem> {

            override fun createFromParcel(parcel: Parcel): PoiJsonSchemaItem {
                // The arguments are read in exactly the order writeToParcel wrote them, so a
                // change to either side must be mirrored in the other.
                return PoiJsonSchemaItem(
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readInt(),  // Nullable int
                    if (parcel.readInt() == 0) null else parcel.readLong(),  // Nullable long
                    parcel.createStringArrayList()
                )
            }

            override fun newArray(size: Int): Array<PoiJsonSchemaItem?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Parse single Poi JSON Schema item
         * @param gson The {@link com.google.gson.Gson} instance to use
         * @param jsonString An item of the jsonSchema properties section
         * @return The schema item
         */
        fun fromJson(gson: Gson, jsonString: String): PoiJsonSchemaItem =
            gson.fromJson(jsonString, PoiJsonSchemaItem::class.java)

        /**
         * @return Map in the form of field label -> PoiJsonSchemaItem
         */
        fun mapFromJson(gson: Gson, jsonObject: JSONObject): Map<String, PoiJsonSchemaItem> {
            val jsonItems = mutableMapOf<String, PoiJsonSchemaItem>()
            // If get throws, the loop stops and the map returned holds only the items collected
            // before that key.
            try {
                for (key in jsonObject.keys()) {
                    fromJson(gson, jsonObject.get(key).toString())?.let {
                        jsonItems[key] = it
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return jsonItems
        }
    }
}
