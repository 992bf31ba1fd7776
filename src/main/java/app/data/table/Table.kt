/*
 * Maps rows of T to and from SQLite. fromCursor reads columns by position, so a cursor must list
 * them in the order of columns.
 */
package app.data.table

import android.content.ContentValues
import android.database.Cursor

/** A table of rows of type T; its key column is "id". */
interface Table<T> {
    val name: String

    /** The column definitions of its CREATE TABLE statement, in row order. */
    val columns: String

    fun toContentValues(row: T): ContentValues

    fun fromCursor(cursor: Cursor): T
}
