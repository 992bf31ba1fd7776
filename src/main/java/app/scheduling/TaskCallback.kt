/*
 * A fun interface, so a lambda taking the results list can serve as one.
 */
package app.scheduling

import app.job.JobResult

/** Gets the results of a scheduled task once it has finished. */
fun interface TaskCallback {
    fun onResult(results: List<JobResult>)
}
