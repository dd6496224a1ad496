package info.obvobex.surveyapp.utils

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import info.obvobex.formslib.models.FormItemDAO
import info.obvobex.formslib.models.ImageProps
import info.obvobex.formslib.models.PictureResponseLocator
import info.obvobex.formslib.wizard.ui.PhotoInfo
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Single shared Gson, built on first use.
 */
object FormsUtils {
    private val gson by lazy { Gson() }

    /**
     * Takes in a [JSONArray] of picture response locators that describes
     * locations of picture responses inside a repeat block.
     * @param name The name of the json file to be associated with the picture response locator.
     * @param timestamp The timestamp of the json file to be associated with the picture
     * response locator.
     */
    @JvmStatic
    fun mapOfPictureRespondLocators(
        name: String,
        timestamp: Long,
        json: JSONArray?
    ): Map<Long, List<PictureResponseLocator>> {
        val locs = mutableListOf<PictureResponseLocator>()
        json?.let {
            // A non-object element makes getJSONObject throw JSONException, which is not caught
            // here.
            for (i in 0 until it.length()) {
                val jsonObj = it.getJSONObject(i)
                val loc = parseSinglePictureResponseLocator(jsonObj)
                loc?.let {
                    loc.name = name
                    loc.timestamp = timestamp
                    locs.add(loc)
                }
            }
        }

        // Keyed by question_id, with list order following the array. A null or empty array gives
        // an empty map.
        return locs.groupBy { picLoc ->
            picLoc.question_id
        }
    }

    /**
     * Parses a single [JSONObject] that's a picture response locator and returns a
     * [PictureResponseLocator] object that contains information about the picture response.
     */
    fun parseSinglePictureResponseLocator(json: JSONObject?): PictureResponseLocator? {
        return json?.let {
            val loc = PictureResponseLocator()
            // A missing "id" or "question_id" throws JSONException, while a missing repetition or
            // index falls back to 0.
            loc.pid = it.getString("id")
            loc.question_id = it.getLong("question_id")
            loc.repetition = it.optInt("repetition")
            loc.index = it.optInt("index")
            loc
        }
    }

    fun fillPictureResponseLocators(
        uriItems: List<FormItemDAO>,
        pictureResponseLocatorMap: Map<Long, List<PictureResponseLocator>>
    ): List<PictureResponseLocator> {
        val locs = mutableListOf<PictureResponseLocator>()
        uriItems.forEach { uriItem ->
            val possibleLocators = pictureResponseLocatorMap[uriItem.id] ?: emptyList()
            val responseDisplay = uriItem.responseDisplay
            // Items with no locators for their id or with an empty responseDisplay add nothing.
            if (possibleLocators.isNotEmpty() && responseDisplay != null && responseDisplay.isNotEmpty()) {
                if (possibleLocators.size > 1) {
                    // This parse sits outside any try, so malformed response JSON propagates to
                    // the caller.
                    val photoInfoMap =  parsePhotoInfoMap(uriItem.response)

                    val imagePropsList = FormsUtils.parseImagePropsList(responseDisplay)
                    photoInfoMap.forEach {
                        // Keys must be numeric strings, or toInt throws. For example, key "2"
                        // pairs imagePropsList[2] with the locator whose index is 2.
                        val idx = it.key.toInt()
                        val imageProps = imagePropsList.getOrNull(idx)
                        val pictureResponseLocator = possibleLocators.find { loc -> idx == loc.index }

                        if (imageProps != null && pictureResponseLocator != null) {
                            // The locator objects from the input map are updated in place and also
                            // returned.
                            pictureResponseLocator.uri = imageProps.uri
                            pictureResponseLocator.path = imageProps.path
                            pictureResponseLocator.index = idx
                            locs.add(pictureResponseLocator)
                        }
                    }
                } else {
                    val pictureResponseLocator = possibleLocators.first()
                    // responseDisplay is tried in turn as an array of image props, then as a
                    // single object, then as a raw path string.
                    try {
                        val imagePropsList = FormsUtils.parseImagePropsList(responseDisplay)
                        val imageProps = imagePropsList.firstOrNull()
                        if (imageProps != null) {
                            pictureResponseLocator.uri = imageProps.uri
                            pictureResponseLocator.path = imageProps.path
                            locs.add(pictureResponseLocator)
                        }
                    } catch (ex: JsonParseException) {
                        ex.printStackTrace()
                        // Single photo with single object.
                        try {
                            val singleObject = ImageProps.parse(Gson(), responseDisplay)
                            singleObject?.let { photo ->
                                pictureResponseLocator.uri = photo.uri
                                pictureResponseLocator.path = photo.path
                                locs.add(pictureResponseLocator)
                            }
                        } catch (ex: JsonParseException) {
                            ex.printStackTrace()
                            // Raw path to image.
                            pictureResponseLocator.uri = responseDisplay
                            locs.add(pictureResponseLocator)
                        }
                    }
                }
            }
        }

        return locs
    }

    private fun parsePhotoInfoMap(response: String?): Map<String, PhotoInfo> = response?.let {
        val photoInfoMapType = object : TypeToken<Map<String, PhotoInfo>>() {}.type
        val photoInfoMap: Map<String, PhotoInfo> = gson.fromJson(it, photoInfoMapType)
        photoInfoMap
    } ?: emptyMap()

    private fun parseImagePropsList(response: String?): List<ImageProps> = response?.let {
        ImageProps.parseArray(gson, it)
    } ?: emptyList()

    /**
     * Takes a json response from a form and parses all elements from the `responseStack` attribute
     * of the response json file and only return elements that are of the type `takepicture`
     * (take picture items) or `signature`.
     */
    fun parseOnlyPictureItemsFromResponse(jsonStr: String): List<FormItemDAO> {
        val takePictureItems = mutableListOf<FormItemDAO>()

        try {
            val root = JSONObject(jsonStr)
            // A malformed root or a missing "responseStack" is caught below and yields an empty
            // list.
            val jsonResponseStackJsonStrings = root.getJSONArray("responseStack")
            val gson = Gson()
            // Each element is turned back into a string so Gson can map it onto FormItemDAO.
            val responseStackJsonStrings = (0 until jsonResponseStackJsonStrings.length())
                .map { jsonResponseStackJsonStrings.getJSONObject(it).toString() }

            // A Gson parse failure is not a JSONException, so it has its own catch below.
            val responseStack = responseStackJsonStrings.map { jsonStr ->
                gson.fromJson(jsonStr, FormItemDAO::class.java)
            }

            responseStack.forEach { item ->
                if (item.type == "takepicture" || item.type == "signature") {
                    takePictureItems.add(item)
                }
            }

        } catch (ex: JSONException) {
            ex.printStackTrace()
        } catch (ex: JsonParseException) {
            ex.printStackTrace()
        }

        return takePictureItems
    }
}
