/*
 * Runs a block inside one database transaction, committing only if the block returns without
 * throwing.
 */
package info.obvobex.surveyapp.db

import androidx.sqlite.db.SupportSQLiteDatabase

fun SupportSQLiteDatabase.transaction(block: SupportSQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        block.invoke(this)
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}
