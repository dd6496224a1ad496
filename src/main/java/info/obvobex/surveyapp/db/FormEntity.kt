/*
 * Row in the forms table, keyed by id and holding the form as a JSON string.
 */
package info.obvobex.surveyapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "forms")
class FormEntity(
    @PrimaryKey val id: Long,
    val client: String,
    val title: String?,
    val checksum: String?,
    val poiIds: String?,
    val poiGroupIds: String?,
    val formJsonStr: String) {
}
