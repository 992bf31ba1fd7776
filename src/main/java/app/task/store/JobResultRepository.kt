/*
 * Stores job results in one table. A result with an existing id replaces that row, reads come back
 * ordered by id, and removal goes by id.
 */
package app.task.store

import app.data.table.Table
import app.job.JobResult
import app.storage.sqlite.SqlDatabase

/** The job results stored until they are sent. */
class JobResultRepository(private val database: SqlDatabase, private val table: Table<JobResult>) {
    fun addResult(result: JobResult) {
        database.insert(table, table.toContentValues(result))
    }

    fun getResults(): List<JobResult> = database.query(table)

    fun removeResult(result: JobResult) {
        database.delete(table, result.id)
    }
}
