/*
 * Room access to stored form responses, mostly filtered by client and user. Single inserts return
 * the generated row id. Rows are removed one entity at a time or all at once.
 */
package info.obvobex.surveyapp.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface FormResponseDao {

    @Query("SELECT * FROM formResponses " +
            "WHERE client = :client AND user = :user")
    fun allFromUser(client: String, user: String): List<FormResponseEntity>

    @Query("SELECT id FROM formResponses " +
            "WHERE client = :client AND user = :user")
    fun allIdsFromUser(client: String, user: String): List<Long>

    /**
     * There is no ORDER BY, so SQLite decides which five matching rows come back.
     */
    @Query("SELECT * FROM formResponses WHERE client = :client AND user = :user LIMIT 5")
    fun nextFive(client: String, user: String): List<FormResponseEntity>

    @Insert
    fun insert(formResponse: FormResponseEntity): Long

    @Insert
    fun insert(formResponses: List<FormResponseEntity>)

    @Query("SELECT COUNT(*) FROM formResponses")
    fun count(): Int

    @Query("DELETE FROM formResponses")
    fun deleteAll()

    @Delete
    fun deleteResponse(tuple: FormResponseEntity)

    @Query("SELECT * FROM formResponses WHERE id = :formResponseId")
    fun getByDbId(formResponseId: Long): FormResponseEntity
}
