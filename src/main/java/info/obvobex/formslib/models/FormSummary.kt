package info.obvobex.formslib.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * A form of the server's surveys list: its id, title, checksum, the POIs and POI groups it is tied
 * to, and its definition (json).
 */
class FormSummary(
    val serverID: Long,
    val title: String?,
    val checksum: String?,
    val poiIds: ArrayList<Long>?,
    val poiGroupIds: ArrayList<Long>?,
    val json: String
) {
    companion object {
        /**
         * Reads the surveys list reply: {"success": true, "data": [{"id", "title", "checksum",
         * "poi_ids": [..], "poi_group_ids": [..], "survey": {..}}, ..]}.
         */
        fun fromJsonSummarized(json: String): ArrayList<FormSummary> {
            val forms = ArrayList<FormSummary>()
            val data = JSONObject(json).optJSONArray("data") ?: return forms
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                forms.add(FormSummary(
                    item.getLong("id"),
                    item.optString("title", null),
                    item.optString("checksum", null),
                    item.optJSONArray("poi_ids")?.toLongList(),
                    item.optJSONArray("poi_group_ids")?.toLongList(),
                    item.get("survey").toString()
                ))
            }
            return forms
        }

        private fun JSONArray.toLongList() = (0 until length()).mapTo(ArrayList()) { getLong(it) }
    }
}
