/*
 * Callbacks through which a job reports its completion, results and errors.
 */
package app.job

interface JobListener {
    fun onJobComplete(jobId: String, result: JobResult?)

    fun onResult(jobId: String, result: JobResult)

    fun onError(jobId: String, error: String)
}
