package info.obvobex.formslib.models

import android.content.Context
import android.location.Location
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A form's answers as a JSONObject, with the keys of [FormResponse]'s Gson names.
 */
class FormResponseJson(val json: JSONObject) {

    constructor(id: Long, name: String?, instanceId: String?, recipient: String?, caseId: String?) : this(
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("instanceId", instanceId)
            .put("recipient", recipient)
            .put("caseId", caseId)
            .put("responseStack", JSONArray())
    )

    val responseStack: JSONArray?
        get() = json.optJSONArray("responseStack")

    fun addWorkId(workId: String?) = apply { json.put("workId", workId) }

    fun addClient(client: String?) = apply { json.put("client", client) }

    fun addUser(user: String?) = apply { json.put("user", user) }

    fun addGps(location: Location?) = apply {
        location?.let {
            json.put("location", JSONObject()
                .put("latitude", it.latitude)
                .put("longitude", it.longitude)
                .put("accuracy", it.accuracy.toDouble())
                .put("time", it.time))
        }
    }

    /**
     * Photo and signature answers holding file paths (comma separated) get as display text the
     * image properties, a JSON array of uri and path, that the upload reads.
     */
    fun addImageProps(context: Context) = apply {
        val stack = responseStack ?: return@apply
        for (i in 0 until stack.length()) {
            val item = stack.optJSONObject(i) ?: continue
            val type = item.optString("type")
            val response = item.optString("response")
            if ((type == "takepicture" || type == "signature") && response.isNotEmpty() && !response.startsWith("[")) {
                val props = JSONArray()
                response.split(",").filter { it.isNotBlank() }.forEach { path ->
                    props.put(JSONObject().put("uri", Uri.fromFile(File(path.trim())).toString()).put("path", path.trim()))
                }
                item.put("responseDisplay", props.toString())
            }
        }
    }

    override fun toString(): String = json.toString()

    companion object {
        /**
         * Parses saved answers and sets the form's id and name on them.
         */
        fun fromStringResponses(responses: String, id: Long, name: String?) =
            FormResponseJson(JSONObject(responses).put("id", id).put("name", name))
    }
}
