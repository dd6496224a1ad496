/*
 * Defines the Room database stored in quetalito.db at schema version 12, with one shared instance
 * per process. getInstance builds the database once, registers a chain of migrations from version
 * 7 up to 12, and returns the same object on later calls. Two of the migrations rely on
 * createTables. Its CREATE TABLE IF NOT EXISTS statements run without error against tables that
 * already exist. Callers reach the tables through the abstract DAO accessors, which Room
 * implements.
 */
package info.obvobex.surveyapp.db

import android.content.Context
import android.database.sqlite.SQLiteException

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Poi::class, PoiGroup::class, FormEntity::class, FormResponseEntity::class, PendingFormEntity::class], version = 12, exportSchema = false)
abstract class AppDb : RoomDatabase() {

    companion object {
        /**
         * File name of the Room database, separate from surveys.db used by the DB helper.
         */
        private const val DATABASE_NAME = "quetalito.db"
        /**
         * Cached instance, null until the first getInstance call; it is only read and written
         * inside the synchronized getInstance.
         */
        private var instance: AppDb? = null

        /**
         * Brings version 7 files to 8 by creating pois and PoiGroup if absent; the statements
         * match the first two in createTables, so MIGRATION_8_9 leaves these tables as they are.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `pois` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `groupID` INTEGER NOT NULL, `corners` TEXT NOT NULL, `area` REAL NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL, PRIMARY KEY(`id`))")
                database.execSQL("CREATE TABLE IF NOT EXISTS `PoiGroup` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Reruns every table creation; pois and PoiGroup already exist after the previous step, so
         * in effect this adds forms, formResponses and pendingForms.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                createTables(database)
            }
        }

        private val MIGRATION_9_10 = SupportForLocalPoisAndPoiGroupsMigration(
                9,
                10,
                "pois",
                "PoiGroup",
        )

        /**
         * Receives createTables as a callback, so a change to createTables also changes what this
         * step can create.
         */
        private val MIGRATION_10_11 = SupportForRemoteIdInPoisMigration(
                10,
                11,
                "pois",
                { database -> createTables(database) })


        /**
         * Adds the poiId column to formResponses; if the column
         * already exists the failure is ignored.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE formResponses ADD COLUMN poiId INTEGER DEFAULT NULL")
                } catch (e: SQLiteException) {
                    // The stack trace is the only handling; migrate returns normally and Room
                    // continues with the schema as it is.
                    e.printStackTrace()
                }
            }
        }

        /**
         * formResponses is created here without poiId. Databases that go through this on the
         * way up get that column from MIGRATION_11_12.
         */
        fun createTables(database: SupportSQLiteDatabase) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `pois` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `isRound` INTEGER NOT NULL, `groupID` INTEGER NOT NULL, `corners` TEXT NOT NULL, `area` REAL NOT NULL, `southWestLatitude` REAL NOT NULL, `southWestLongitude` REAL NOT NULL, `northEastLatitude` REAL NOT NULL, `northEastLongitude` REAL NOT NULL, PRIMARY KEY(`id`))")
            database.execSQL("CREATE TABLE IF NOT EXISTS `PoiGroup` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, PRIMARY KEY(`id`))")
            database.execSQL("CREATE TABLE IF NOT EXISTS `forms` (`id` INTEGER NOT NULL, `client` TEXT NOT NULL, `title` TEXT, `checksum` TEXT, `poiIds` TEXT, `poiGroupIds` TEXT, `formJsonStr` TEXT NOT NULL, PRIMARY KEY(`id`))")
            database.execSQL("CREATE TABLE IF NOT EXISTS `formResponses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `formId` INTEGER NOT NULL, `name` TEXT NOT NULL, `client` TEXT NOT NULL, `user` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `workId` INTEGER, `response` TEXT NOT NULL)")
            database.execSQL("CREATE TABLE IF NOT EXISTS `pendingForms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `client` TEXT NOT NULL, `user` TEXT NOT NULL, `formJsonStr` TEXT NOT NULL, `response` TEXT NOT NULL, `position` INTEGER NOT NULL)")
        }

        /**
         * The lock on the companion makes concurrent first calls share one build instead of
         * opening the database twice.
         */
        @Synchronized
        fun getInstance(context: Context) : AppDb {
            if (instance == null) {
                // Room applies only the listed migrations; a file at a version below 7 has no path
                // to 12, and with no destructive fallback configured Room fails when it first
                // opens such a file.
                instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDb::class.java,
                        DATABASE_NAME
                )
                        .addMigrations(
                                MIGRATION_7_8,
                                MIGRATION_8_9,
                                MIGRATION_9_10,
                                MIGRATION_10_11,
                                MIGRATION_11_12
                        )
                        .build()
            }

            return instance!!

        }

    }


    /**
     * Room generates implementations for these accessors; each DAO works on this database
     * instance.
     */
    abstract fun poiDao(): PoiDao
    abstract fun poiGroupDao(): PoiGroupDao
    abstract fun formDao(): FormDao
    abstract fun formResponseDao(): FormResponseDao
    abstract fun pendingFormDao(): PendingFormDao

}
