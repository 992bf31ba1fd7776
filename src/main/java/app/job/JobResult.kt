package app.job

/** What a job produced, as text (JSON for measurements); id is its row once stored. */
data class JobResult(val jobId: String, val data: String, val id: Long = 0L)
