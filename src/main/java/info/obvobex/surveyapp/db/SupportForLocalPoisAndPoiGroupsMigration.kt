/*
 * Room migration that rebuilds the POI and POI-group tables when they lack a localId column,
 * moving the old id into serverId and giving every row a new auto-increment localId. Each table is
 * checked and rebuilt on its own, then the optional block runs last on the same database for any
 * further schema steps.
 */
package info.obvobex.surveyapp.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class SupportForLocalPoisAndPoiGroupsMigration(
        from: Int,
        to: Int,
        private val poiTableName: String,
        private val poiGroupTableName: String,
        private val block: ((SupportSQLiteDatabase) -> Unit)? = null
): Migration(from, to) {
    override fun migrate(database: SupportSQLiteDatabase) {
        migratePoiTable(database)
        migratePoiGroupTable(database)
        block?.let { it(database) }
    }

    private fun migratePoiTable(database: SupportSQLiteDatabase) {
        // LIMIT 1 is enough because only the column names are read, and they are reported even
        // when the table is empty.
        database.query("SELECT * FROM ${poiTableName} LIMIT 1")?.let { cursor ->
            val localIdColumn = cursor.getColumnIndex("localId")
            // A localId column means the table already has the new layout, so running this again
            // changes nothing.
            if (localIdColumn == -1) {
                val auxTable = "${poiTableName}_aux"
                // Target columns of the copy; localGroupId is not listed, so every copied POI
                // starts with a null localGroupId and only serverGroupId, taken from the old
                // groupID.
                val oldParams = "(serverId, name, latitude, longitude, radius, isRound, serverGroupId, corners, area, southWestLatitude, southWestLongitude, northEastLatitude, northEastLongitude)"
                database.transaction {
                    execSQL("CREATE TABLE IF NOT EXISTS ${auxTable} (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`serverId` INTEGER, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `localGroupId` INTEGER, `serverGroupId` INTEGER, `corners` TEXT NOT NULL, `area` REAL NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL)")
                    execSQL("INSERT INTO ${auxTable} ${oldParams} SELECT id AS serverId, name, latitude, longitude, radius, isRound, groupID AS serverGroupId, corners, area, southWestLatitude, southWestLongitude, northEastLatitude, northEastLongitude FROM ${poiTableName}")
                    execSQL("""DROP TABLE ${poiTableName}""")
                    // The old table is dropped before the rename so the new table can take its
                    // name; if any step throws, the transaction rolls back all of them.
                    execSQL("""ALTER TABLE ${auxTable} RENAME TO $poiTableName""")
                    execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pois_serverId` ON ${poiTableName} (`serverId`)")
                }
            }
            cursor.close()
        }
    }

    private fun migratePoiGroupTable(database: SupportSQLiteDatabase) {
        database.query("SELECT * FROM ${poiGroupTableName} LIMIT 1")?.let { cursor ->
            val localIdColumn = cursor.getColumnIndex("localId")
            // Same check and rebuild as for POIs, with serverId taken from the old id column.
            if (localIdColumn == -1) {
                val auxTable = "${poiGroupTableName}_aux"
                val oldParams = "(serverId, name, color)"
                database.transaction {
                    execSQL("CREATE TABLE IF NOT EXISTS ${auxTable} (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,`serverId` INTEGER, `name` TEXT NOT NULL, `color` TEXT NOT NULL)")
                    execSQL("INSERT INTO ${auxTable} ${oldParams} SELECT id AS serverId, name, color FROM ${poiGroupTableName}")
                    execSQL("""DROP TABLE ${poiGroupTableName}""")
                    execSQL("""ALTER TABLE ${auxTable} RENAME TO $poiGroupTableName""")
                    execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_PoiGroup_serverId` ON ${poiGroupTableName} (`serverId`)")
                }
            }
            cursor.close()
        }
    }
}
