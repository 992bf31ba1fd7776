/*
 * A task groups jobs, triggers and a schedule, and listens to its own jobs through JobListener.
 * Non-null job results collect in pendingCallbacks. When every job is FINISHED, they are saved to
 * jobResultRepository, the state becomes COMPLETED and the listener is told. An error sets ERROR,
 * reports it and stops all jobs. Because state, taskListener and pendingCallbacks are declared in
 * the body, copy() gives a new task with state taken from initialState, no listener and no pending
 * results.
 */
package app.scheduling

import app.core.job.JobId
import app.job.Job
import app.job.JobListener
import app.job.JobResult
import app.job.JobStatus
import app.schedule.JobSchedule
import app.scheduling.JobStatus as TaskState
import app.task.store.JobResultRepository
import app.constraint.Constraint
import timber.log.Timber

data class Task(
        val id: Long,
        val name: String,
        val dataEndpoint: String? = null,
        val executeTriggers: List<Constraint> = mutableListOf(),
        val interruptionTriggers: List<Constraint> = mutableListOf(),
        val schedule: JobSchedule,
        val jobs: List<Job>,
        val jobResultRepository: JobResultRepository,
        val initialState: TaskState = TaskState.READY,
        val savePartialJobsResults: Boolean = false,
        val isScheduledInPipeline: Boolean = false,
        val isNetworkIntensive: Boolean = false,
        val time: Long = 0L) : JobListener {

    /**
     * While null, job events still change state and save results, but nothing is reported or
     * finished.
     */
    var taskListener: TaskListener? = null

    var state = initialState

    val pendingCallbacks = arrayListOf<JobResult>()

    // Short label used as the prefix of log messages
    val tag: String
        get() = "[$name:$id]"

    fun jobList() = jobs

    fun scheduledInPipeline() = isScheduledInPipeline

    fun markUnscheduled() {
        state = TaskState.UNSCHEDULED
    }

    fun markWaitingForTriggers() {
        state = TaskState.WAITING_FOR_TRIGGERS
    }

    /**
     * Sets this instance to READY, then returns a copy that also starts READY but has no listener
     * or pending results.
     */
    fun reset(): Task {
        state = TaskState.READY
        return copy(initialState = TaskState.READY)
    }

    fun saveResults() {
        pendingCallbacks.forEach {
            // Results from the SEND_RESULTS job are never stored.
            if (it.jobId != JobId.SEND_RESULTS.name) {
                jobResultRepository.addResult(it)
            }
        }
    }

    fun stop() {
        // Only a STARTED task can be stopped; READY, COMPLETED or ERROR tasks keep their state.
        if (state != TaskState.STARTED) {
            Timber.d("$tag Not started. Ignore")
            return
        }
        state = TaskState.STOPPED
        jobs.forEach { it.stop() }
        taskListener?.apply {
            Timber.d("$tag Stopped.")
            updateTaskState(this@Task)
            // The interruption is reported only when the schedule asks for results.
            if (schedule.reportResults) jobResultProcessor.report(name,
                    "Task Interrupted")
        }
    }

    override fun onJobComplete(jobId: String, result: JobResult?) {
        Timber.d("$tag Job complete")
        if (result != null) {
            pendingCallbacks.add(result)
        }
        // The clear runs after the add. So for SEND_RESULTS with result r, r is added and then
        // dropped at once, and a final save stores nothing.
        if (jobId == JobId.SEND_RESULTS.name) {
            pendingCallbacks.clear()
        }
        val allJobsFinished = jobs.all { it.status == JobStatus.FINISHED }
        // All three must hold. A last job that completes with a null result leaves the task short
        // of COMPLETED, and an UNSCHEDULED task never saves.
        if (allJobsFinished && state != TaskState.UNSCHEDULED && result != null) {
            Timber.d("$tag Add results to repository: $pendingCallbacks")
            saveResults()
            state = TaskState.COMPLETED
            taskListener?.apply {
                Timber.d("######")
                Timber.d("###### $tag Complete.")
                Timber.d("######")
                if (schedule.reportResults) {
                    jobResultProcessor.report(name, result)
                }
                onTaskFinished(this@Task, true)
            }
        }
    }

    override fun onResult(jobId: String, result: JobResult) {
        Timber.d("$tag Result job $result")
        taskListener?.apply {
            Timber.d("[$jobId] onResult: $result")
            // Per-job results are recorded as they arrive, separate from the final report.
            if (schedule.reportResults) jobResultProcessor.record(jobId, result)
        }
    }

    override fun onError(jobId: String, error: String) {
        Timber.d("$tag Error on job")
        state = TaskState.ERROR
        taskListener?.apply {
            Timber.d("[$name] Error: $error")
            updateTaskState(this@Task)
            // Errors are reported even when schedule.reportResults is false.
            jobResultProcessor.report(name, error)
        }
        // Partial results are saved before the jobs are stopped.
        if (savePartialJobsResults) saveResults()
        jobs.forEach { it.stop() }
    }
}
