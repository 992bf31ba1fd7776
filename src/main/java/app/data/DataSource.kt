/*
 * Declares generic table access: listing all rows, finding one by id, inserting ContentValues and
 * deleting, each through a Table that maps rows.
 */
package app.data

import android.content.ContentValues
import app.data.table.Table

/** Rows of tables, looked up by their "id" column. */
interface DataSource {
    fun <T> query(table: Table<T>): List<T>

    fun <T> find(table: Table<T>, id: Any): T?

    fun insert(table: Table<*>, values: ContentValues): Long

    fun delete(table: Table<*>, id: Any): Int
}
