/*
 * Writes task reports and job records to the SDK log at info level. Each line starts with the
 * bracketed task name or job id, then "Report:" or "Record:".
 */
package app.job

import app.logging.Log

/** Reports the results and interruptions of tasks whose schedule asks for reports, to the log. */
class JobResultProcessor {
    fun report(taskName: String, message: String) = Log.i("[$taskName] Report: $message")

    fun report(taskName: String, result: JobResult) = Log.i("[$taskName] Report: $result")

    fun record(jobId: String, result: JobResult) = Log.i("[$jobId] Record: $result")
}
