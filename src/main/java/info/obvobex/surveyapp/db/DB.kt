/*
 * Stores picture-response locators in a separate SQLite file, surveys.db, through an Anko
 * ManagedSQLiteOpenHelper shared as a single instance. onCreate creates the locator table, and
 * onUpgrade adds the path column to older files that lack it. The remaining methods do the reads
 * and writes. They insert many locators in one transaction, read all of them or one by row id,
 * list row ids, delete one or all, and count rows. Each locator read back carries its row id in
 * dbID, which is the value deletePictureResponseLocator matches on.
 */
package info.obvobex.surveyapp.db

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase

import info.obvobex.formslib.models.PictureResponseLocator

import org.jetbrains.anko.db.AUTOINCREMENT
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

class DB(context: Context): ManagedSQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    companion object {
        /**
         * Version 2 is the one whose upgrade adds the path column; raising it makes onUpgrade run
         * again for every existing file.
         */
        private const val DATABASE_VERSION = 2
        private const val DATABASE_NAME = "surveys.db"
        private const val TABLE_PICTURE_RESPONSE_LOCATOR = "picture_response_locator_table"
        /**
         * Row id assigned by SQLite; reads copy it into PictureResponseLocator.dbID, and single
         * lookups and deletes use it as the key.
         */
        private const val KEY_ID = "id"
        private const val KEY_PICTURE_RESPONSE_LOCATOR_ID = "picture_response_locator_id"
        private const val KEY_QUESTION_ID = "question_id"
        private const val KEY_REPETITION = "repetition"
        private const val KEY_URI = "uri"
        private const val KEY_PATH = "path"
        private const val KEY_NAME = "name"
        private const val KEY_TIMESTAMP = "timestamp"
        private var instance: DB? = null

        /**
         * Lazily creates the helper under the companion's lock, passing the application context so
         * the shared helper does not keep a shorter-lived context.
         */
        @Synchronized
        fun getInstance(context: Context): DB {
            if (instance == null) {
                instance = DB(context.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs only when surveys.db does not exist yet; the table is created with path already
     * present, so the later upgrade check finds nothing to add for such files.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        if (db != null) {
            createPictureResponseLocatorsTable(db)
        }
    }

    private fun createPictureResponseLocatorsTable(db: SQLiteDatabase) {
        // The true argument makes the statement use IF NOT EXISTS, so it does not fail if the
        // table already exists.
        db.createTable(TABLE_PICTURE_RESPONSE_LOCATOR, true,
                KEY_ID to INTEGER + PRIMARY_KEY + AUTOINCREMENT,
                KEY_PICTURE_RESPONSE_LOCATOR_ID to TEXT,
                KEY_QUESTION_ID to INTEGER,
                KEY_REPETITION to INTEGER,
                KEY_URI to TEXT,
                KEY_PATH to TEXT,
                KEY_NAME to TEXT,
                KEY_TIMESTAMP to INTEGER
        )
    }

    /**
     * Called when the stored version is below DATABASE_VERSION; for a version 1 file oldVersion is
     * 1, and the path check below runs.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (db != null) {
            upgradePictureResponseLocatorsTable(db, oldVersion)
        }
    }

    /**
     * For version 2, we have to add the path to the table TABLE_PICTURE_RESPONSE_LOCATOR
     * If the column path is missing, we add it
     */
    private fun upgradePictureResponseLocatorsTable(db: SQLiteDatabase, oldVersion: Int) {
        // A select with limit 0 returns no rows but still exposes the column names, so
        // getColumnIndex can tell whether path exists. A result of -1 means it is missing. The
        // ALTER then adds it with an empty-string default, so older rows read back '' rather than
        // null.
        if (oldVersion <= 2) {
            db.select(TABLE_PICTURE_RESPONSE_LOCATOR)
                    .limit(0)
                    .exec{
                        if (getColumnIndex(KEY_PATH) == -1) {
                            db.execSQL("ALTER TABLE $TABLE_PICTURE_RESPONSE_LOCATOR ADD $KEY_PATH TEXT DEFAULT '' ")
                        }
                    }
        }
    }

    /**
     * Returns the row ids of the inserted locators in input order. insert yields -1 for a failed
     * row, which the id > 0 test drops. So the result can be shorter than the input and then no
     * longer lines up with it index by index. An empty input commits an empty transaction and
     * returns an empty list.
     */
    fun addManyPictureResponseLocators(list: List<PictureResponseLocator>): List<Long> {
        val ids = mutableListOf<Long>()
        // One ContentValues is reused across the loop; every key is overwritten on each pass, so
        // no value carries over from the previous locator, and 6 is only an initial capacity.
        val values = ContentValues(6)
        // Wrapping all inserts in one transaction makes them commit together at
        // setTransactionSuccessful and endTransaction.
        writableDatabase.beginTransaction()
        for (locator in list) {
            values.put(KEY_PICTURE_RESPONSE_LOCATOR_ID, locator.pid)
            values.put(KEY_QUESTION_ID, locator.question_id)
            values.put(KEY_REPETITION, locator.repetition)
            values.put(KEY_URI, locator.uri)
            values.put(KEY_PATH, locator.path)
            values.put(KEY_NAME, locator.name)
            values.put(KEY_TIMESTAMP, locator.timestamp)
            val id = writableDatabase.insert(TABLE_PICTURE_RESPONSE_LOCATOR, null, values)
            if (id > 0) {
                ids.add(id)
            }
        }
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        return ids
    }

    fun allPictureResponseLocators(): ArrayList<PictureResponseLocator> {
        val locators = arrayListOf<PictureResponseLocator>()
        writableDatabase.select(TABLE_PICTURE_RESPONSE_LOCATOR)
                .exec{
            // The row parser ignores the columns array and reads each field by name from the
            // cursor the exec block runs on, so the column order of the table does not matter.
            locators.addAll(parseList(object : RowParser<PictureResponseLocator> {
                override fun parseRow(columns: Array<Any?>): PictureResponseLocator {
                    val locator  = PictureResponseLocator()
                    locator.pid = getString(getColumnIndex(KEY_PICTURE_RESPONSE_LOCATOR_ID))
                    locator.question_id = getLong(getColumnIndex(KEY_QUESTION_ID))
                    locator.repetition = getInt(getColumnIndex(KEY_REPETITION))
                    locator.uri = getString(getColumnIndex(KEY_URI))
                    locator.path = getString(getColumnIndex(KEY_PATH))
                    locator.dbID = getLong(getColumnIndex(KEY_ID))
                    locator.name = getString(getColumnIndex(KEY_NAME))
                    locator.timestamp = getLong(getColumnIndex(KEY_TIMESTAMP))
                    return locator
                }
            }))
        }
        return locators
    }

    /**
     * Reads every row but keeps only the id column; the list is empty when the table is.
     */
    fun allIdsOfLocators(): List<Long> {
        val ids = mutableListOf<Long>()
        readableDatabase.select(TABLE_PICTURE_RESPONSE_LOCATOR)
                .exec{
                    ids.addAll(parseList(object : RowParser<Long> {
                        override fun parseRow(columns: Array<Any?>): Long {
                            return getLong(getColumnIndex(KEY_ID))
                        }
                    }))
                }
        return ids
    }

    /**
     * Returns null when no row has this id; limit 1 keeps the result to at most one row for
     * parseOpt.
     */
    fun getPictureResponseLocator(dbId: Long): PictureResponseLocator? {
        return writableDatabase.select(TABLE_PICTURE_RESPONSE_LOCATOR)
                .whereArgs("$KEY_ID = {id}", "id" to dbId)
                .limit(1)
                .exec{
                    parseOpt(object : RowParser<PictureResponseLocator> {
                        override fun parseRow(columns: Array<Any?>): PictureResponseLocator {
                            val locator  = PictureResponseLocator()
                            locator.pid = getString(getColumnIndex(KEY_PICTURE_RESPONSE_LOCATOR_ID))
                            locator.question_id = getLong(getColumnIndex(KEY_QUESTION_ID))
                            locator.repetition = getInt(getColumnIndex(KEY_REPETITION))
                            locator.uri = getString(getColumnIndex(KEY_URI))
                            locator.path = getString(getColumnIndex(KEY_PATH))
                            locator.dbID = getLong(getColumnIndex(KEY_ID))
                            locator.name = getString(getColumnIndex(KEY_NAME))
                            locator.timestamp = getLong(getColumnIndex(KEY_TIMESTAMP))
                            return locator
                        }
                    })
                }
    }

    /**
     * Matches on dbID alone; the locator's other fields play no part, and nothing is removed if no
     * row has that id.
     */
    fun deletePictureResponseLocator(pictureResponseLocator: PictureResponseLocator) {
        writableDatabase.delete(TABLE_PICTURE_RESPONSE_LOCATOR, "$KEY_ID = {id}", "id" to pictureResponseLocator.dbID)
    }

    fun deletePictureResponseLocators() {
        // With no where clause, every row is removed while the table itself remains.
        writableDatabase.delete(TABLE_PICTURE_RESPONSE_LOCATOR)
    }

    fun pictureResponseLocatorsCount(): Long {
        // Counts rows with a COUNT query instead of loading them.
        return DatabaseUtils.queryNumEntries(readableDatabase, TABLE_PICTURE_RESPONSE_LOCATOR)
    }
}

/**
 * Top-level shortcut to the shared helper; getInstance takes the application context again, which
 * leaves it unchanged.
 */
fun getDb(context: Context) = DB.getInstance(context.applicationContext)
