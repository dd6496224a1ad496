package info.obvobex.formslib.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A photo on the device: its content uri and its file path. Stored as JSON in an answer's
 * responseDisplay, alone or in an array.
 */
class ImageProps(val uri: String, val path: String?) {

    fun toJson(): String = Gson().toJson(this)

    companion object {
        /**
         * Throws JsonParseException when json is not one ImageProps object.
         */
        fun fromJson(json: String): ImageProps? = parse(Gson(), json)

        fun parse(gson: Gson, json: String): ImageProps? = gson.fromJson(json, ImageProps::class.java)

        /**
         * Throws JsonParseException when json is not an array of ImageProps.
         */
        fun parseArray(gson: Gson, json: String): List<ImageProps> =
            gson.fromJson(json, object : TypeToken<List<ImageProps>>() {}.type) ?: emptyList()
    }
}
