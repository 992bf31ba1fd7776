/*
 * Declares a job's life: prepare hands it a listener, execute runs it for a task, and stop ends
 * it.
 */
package app.job

/** One step of a task. It reports to the listener given by prepare. */
interface Job {
    val name: String

    val status: JobStatus

    fun prepare(listener: JobListener)

    fun execute(taskId: Long, taskName: String, dataEndpoint: String?)

    fun stop()
}
