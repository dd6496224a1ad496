/*
 * Room access to the forms table: upsert by primary key, read all, wipe, fetch one form's JSON, or
 * swap the whole table in one transaction.
 */
package info.obvobex.surveyapp.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface FormDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(forms: List<FormEntity>)

    @Query("SELECT * FROM forms")
    fun all(): List<FormEntity>

    @Query("DELETE FROM forms")
    fun deleteAllForms()

    @Query("SELECT formJsonStr FROM forms WHERE id = :formId")
    fun getFormJson(formId: Long): String?

    @Transaction
    fun deleteAllAndInsert(forms: List<FormEntity>) {
        // Clearing first drops rows missing from the new list, and a failing insert rolls the old
        // set back.
        deleteAllForms()
        insert(forms)
    }
}
