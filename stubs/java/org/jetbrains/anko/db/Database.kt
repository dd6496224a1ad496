// Stands in for Anko's SQLite helpers org.jetbrains.anko.db (anko-sqlite, no longer served), on
// android.database.sqlite: ManagedSQLiteOpenHelper, createTable with column types, select(...)
// .whereArgs(...).limit(...).exec {}, parseList, parseOpt, RowParser and delete.
// Placeholders "{name}" in where clauses are bound as SQL parameters.
package org.jetbrains.anko.db

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version)

class SqlType(val definition: String) {
    operator fun plus(modifier: SqlType) = SqlType("$definition ${modifier.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val AUTOINCREMENT = SqlType("AUTOINCREMENT")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    val columnsText = columns.joinToString(", ") { "`${it.first}` ${it.second.definition}" }
    execSQL("CREATE TABLE $ifNotExistsText`$tableName`($columnsText);")
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

// Turns "id = {id}" with ("id" to 5) into "id = ?" with the argument "5".
private fun bindPlaceholders(whereClause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val values = args.toMap()
    val bound = mutableListOf<String>()
    val sql = Regex("\\{([^}]+)\\}").replace(whereClause) {
        val key = it.groupValues[1]
        bound.add((values[key] ?: throw IllegalStateException("Can't find a value for key $key")).toString())
        "?"
    }
    return sql to bound.toTypedArray()
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        val (sql, bound) = bindPlaceholders(select, args)
        selection = sql
        selectionArgs = bound
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T =
        db.query(tableName, null, selection, selectionArgs, null, null, null, limit).use { it.f() }
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (sql, bound) = bindPlaceholders(whereClause, args)
    return delete(tableName, sql.ifEmpty { null }, bound)
}

private fun Cursor.readColumns(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> getString(i)
    }
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToFirst()
    while (!isAfterLast) {
        list.add(parser.parseRow(readColumns()))
        moveToNext()
    }
    return list
}

/** The row of a cursor with at most one row, or null when it is empty. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw IllegalStateException("parseOpt accepts only zero or one row, got $count")
    if (count == 0) return null
    moveToFirst()
    return parser.parseRow(readColumns())
}
