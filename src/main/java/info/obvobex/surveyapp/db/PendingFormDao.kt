/*
 * Queue of pending forms per client and user, read back in ascending position order and cleared as
 * a whole.
 */
package info.obvobex.surveyapp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PendingFormDao {
    @Insert
    fun insert(pendingForm: PendingFormEntity)

    @Insert
    fun insert(pendingForms: List<PendingFormEntity>)

    @Query("SELECT * FROM pendingForms WHERE client = :client AND user = :user ORDER BY position ASC")
    fun selectPendingFormForUser(client: String, user: String): List<PendingFormEntity>

    /**
     * Removes every queued row for that client and user, not a single entry.
     */
    @Query("DELETE FROM pendingForms WHERE client = :client AND user = :user")
    fun deletePendingForm(client: String, user: String)
}
