package app.task.data.record

/** A stored task: data holds the rest of the task as JSON. */
data class TaskRecord(val id: Long, val name: String, val retryCount: Int, val state: String, val data: String)
