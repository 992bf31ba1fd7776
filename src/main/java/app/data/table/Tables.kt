/*
 * Defines three table schemas and their row mappings. Each fromCursor reads columns by index, in
 * the order of its columns string.
 */
package app.data.table

import android.content.ContentValues
import android.database.Cursor
import app.data.row.TriggerRow
import app.job.JobResult
import app.task.data.record.TaskRecord

/** Tasks; the scheduled and the currently running tasks are two tables of this kind. */
class TaskTable(override val name: String) : Table<TaskRecord> {
    override val columns = "id INTEGER PRIMARY KEY, name TEXT, retry_count INTEGER, state TEXT, data TEXT"

    override fun toContentValues(row: TaskRecord) = ContentValues().apply {
        put("id", row.id)
        put("name", row.name)
        put("retry_count", row.retryCount)
        put("state", row.state)
        put("data", row.data)
    }

    override fun fromCursor(cursor: Cursor) = TaskRecord(cursor.getLong(0), cursor.getString(1),
            cursor.getInt(2), cursor.getString(3), cursor.getString(4))
}

class TriggerTable : Table<TriggerRow> {
    override val name = "triggers"
    /**
     * The id is the event name, so a second row for the same event conflicts with the first.
     */
    override val columns = "id TEXT PRIMARY KEY, event TEXT"

    override fun toContentValues(row: TriggerRow) = ContentValues().apply {
        put("id", row.id)
        put("event", row.event)
    }

    override fun fromCursor(cursor: Cursor) = TriggerRow(cursor.getString(0), cursor.getString(1))
}

/** Job results waiting to be sent; a new row gets the next id. */
class JobResultTable : Table<JobResult> {
    override val name = "job_results"
    override val columns = "id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, data TEXT"

    override fun toContentValues(row: JobResult) = ContentValues().apply {
        // An id of 0 marks an unsaved result. Leaving the column out lets AUTOINCREMENT assign the
        // next id.
        if (row.id != 0L) put("id", row.id)
        put("job_id", row.jobId)
        put("data", row.data)
    }

    /**
     * JobResult takes its id last, so the value at index 0 goes to the third argument.
     */
    override fun fromCursor(cursor: Cursor) = JobResult(cursor.getString(1), cursor.getString(2), cursor.getLong(0))
}
