package info.obvobex.formslib.models

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The answers to one form. Its Gson names are the keys [FormResponseJson] writes, so both JSON
 * texts read the same way.
 */
data class FormResponse(
    val id: Long,
    val name: String?,
    val client: String?,
    val user: String?,
    val workId: String?,
    val timestamp: Long,
    val location: LocationResponse?,
    val responseStack: List<QuestionResponseItem> = emptyList(),
    val duration: Long = 0L,
    @SerializedName("vehicle_id") val vehicleId: Long = 0L,
    @SerializedName("poi_id") val poiId: Long = 0L
) {
    fun toJsonString(gson: Gson): String = gson.toJson(this)
}

data class LocationResponse(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val time: Long
)

typealias QuestionResponse = QuestionResponseItem

/**
 * One answer: [response] is the stored value, [responseDisplay] the text shown for it.
 */
data class QuestionResponseItem(
    val id: Int,
    var response: String?,
    val responseDisplay: String?,
    val duration: Long = 0L,
    val type: String,
    var photosInfo: String = "",
    val repetition: Int = 0
) {
    companion object {
        fun fromJsonObject(json: JSONObject): QuestionResponseItem =
            Gson().fromJson(json.toString(), QuestionResponseItem::class.java)
    }
}
