/*
 * Row for a queued form: its JSON, response text, owner and queue position.
 */
package info.obvobex.surveyapp.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pendingForms")
class PendingFormEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val client: String,
    val user: String,
    val formJsonStr: String,
    val response: String,
    val position: Int) {}
