/*
 * Wraps one SQLite file at version 1 whose helper creates no tables; createTable makes each table
 * on demand from the Table's name and column text. Every read goes through select, which orders
 * rows by id and maps each one with table.fromCursor. Writes find their row through the id column.
 */
package app.storage.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.data.DataSource
import app.data.table.Table

/**
 * The task SDK's SQLite database. Each table is created by createTable; an insert replaces the
 * row with the same id.
 */
class SqlDatabase(context: Context) : SQLiteOpenHelper(context, "tasks.db", null, 1), DataSource {

    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun createTable(table: Table<*>) {
        writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS ${table.name} (${table.columns})")
    }

    override fun <T> query(table: Table<T>): List<T> = select(table, null, null)

    /** Rows whose columns equal the given values. */
    fun <T> query(table: Table<T>, columns: List<String>, values: List<String>): List<T> =
            select(table, columns.joinToString(" AND ") { "$it = ?" }, values.toTypedArray())

    override fun <T> find(table: Table<T>, id: Any): T? = select(table, "id = ?", arrayOf(id.toString())).firstOrNull()

    /**
     * CONFLICT_REPLACE deletes a row that clashes on a unique key before inserting. The call
     * returns the new row id, or -1.
     */
    override fun insert(table: Table<*>, values: ContentValues): Long =
            writableDatabase.insertWithOnConflict(table.name, null, values, SQLiteDatabase.CONFLICT_REPLACE)

    override fun delete(table: Table<*>, id: Any): Int = writableDatabase.delete(table.name, "id = ?", arrayOf(id.toString()))

    fun update(table: Table<*>, values: ContentValues, id: Long): Int =
            writableDatabase.update(table.name, values, "id = ?", arrayOf(id.toString()))

    /**
     * use closes the cursor even when mapping throws. The sequence ends when moveToNext finds no
     * more rows.
     */
    private fun <T> select(table: Table<T>, where: String?, args: Array<String>?): List<T> =
            readableDatabase.query(table.name, null, where, args, null, null, "id").use { cursor ->
                generateSequence { if (cursor.moveToNext()) table.fromCursor(cursor) else null }.toList()
            }
}
