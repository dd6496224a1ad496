/*
 * Room migration that adds a nullable TEXT remoteId column to the POI table if it is not there
 * yet, then runs the optional block.
 */
package info.obvobex.surveyapp.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class SupportForRemoteIdInPoisMigration(
        from: Int,
        to: Int,
        private val poiTableName: String,
        private val block: ((SupportSQLiteDatabase) -> Unit)? = null
): Migration(from, to) {
    override fun migrate(database: SupportSQLiteDatabase) {
        migratePoiTable(database)
        block?.let { it(database) }
    }

    private fun migratePoiTable(database: SupportSQLiteDatabase) {
        database.query("SELECT * FROM ${poiTableName} LIMIT 1")?.let { cursor ->
            val remoteIdColumn = cursor.getColumnIndex("remoteId")
            // Existing rows get a NULL remoteId; the check keeps a rerun from failing on a
            // duplicate column.
            if (remoteIdColumn == -1) {
                database.execSQL("""ALTER TABLE ${poiTableName} ADD COLUMN `remoteId` TEXT""")
            }
            cursor.close()
        }
    }
}
