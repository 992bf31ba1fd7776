/*
 * Runs on the task's runner thread. execute reads every stored result, posts them in one request,
 * removes them after a 2xx reply and then reports the count. Interrupt checks come before the
 * post, after it, in the failure path and before finishing, so a stop at any of these points
 * leaves STOPPED with no callback. A failed request ends in ERROR carrying the exception's
 * message.
 */
package app.sdk.core.data.job

import app.core.job.JobId
import app.job.Job
import app.job.JobListener
import app.job.JobResult
import app.job.JobStatus
import app.task.store.JobResultRepository
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Posts the stored job results to the task's data endpoint as JSON, and drops them once the
 * endpoint has taken them. Its result is the count sent. When its task is stopped (the runner
 * interrupted), it keeps the results and reports nothing.
 */
class SendResultsJob(private val jobResultRepository: JobResultRepository) : Job {
    override val name = JobId.SEND_RESULTS.name
    override var status = JobStatus.READY
    private var listener: JobListener? = null

    override fun prepare(listener: JobListener) {
        this.listener = listener
        status = JobStatus.READY
    }

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String?) {
        status = JobStatus.RUNNING
        val results = jobResultRepository.getResults()
        try {
            // With no stored results nothing is posted, and the job finishes with the result "0".
            if (dataEndpoint != null && results.isNotEmpty()) {
                if (interrupted()) return
                post(dataEndpoint, JSONObject().put("task", taskName).put("results",
                        JSONArray(results.map { JSONObject().put("job", it.jobId).put("data", it.data) })))
                // An interrupt after a successful post returns before removal, so the results stay
                // stored for a later run to read again.
                if (interrupted()) return
                // Only the results read at the start are removed, so results stored during the
                // post remain.
                results.forEach(jobResultRepository::removeResult)
            }
        } catch (e: IOException) {
            if (interrupted()) return
            status = JobStatus.ERROR
            listener?.onError(name, "Sending results failed: ${e.message}")
            return
        }
        if (interrupted()) return
        status = JobStatus.FINISHED
        listener?.onJobComplete(name, JobResult(name, results.size.toString()))
    }

    /** An interrupted runner means the task was stopped: the job is STOPPED and keeps the results. */
    private fun interrupted() = Thread.currentThread().isInterrupted.also { if (it) status = JobStatus.STOPPED }

    private fun post(endpoint: String, body: JSONObject) {
        // A malformed endpoint throws MalformedURLException, which is an IOException, so it also
        // ends in ERROR.
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Any status outside 200..299, e.g. 404 or 500, becomes an IOException that execute
            // turns into ERROR, and the results are kept.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
        } finally {
            // Runs even when writing the body or reading the status throws.
            connection.disconnect()
        }
    }

    override fun stop() {
        status = JobStatus.STOPPED
    }
}
