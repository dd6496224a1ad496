/*
 * Row for one form response, linked to a form by formId and owned by a client and user. An id of 0
 * lets Room assign the key.
 */
package info.obvobex.surveyapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "formResponses")
class FormResponseEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val formId: Long,
    val name: String,
    val client: String,
    val user: String,
    val timestamp: Long,
    val workId: Long?,
    val response: String,
    val poiId: Long? = null) {

}
