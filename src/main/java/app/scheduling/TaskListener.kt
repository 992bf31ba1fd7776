/*
 * Lifecycle callbacks for tasks. A start is only logged, with the task's tag. updateTaskState
 * reports an ERROR or STOPPED state as an unsuccessful finish and ignores every other state.
 */
package app.scheduling

import app.job.JobResultProcessor
import app.logging.Log

interface TaskListener {
    val jobResultProcessor: JobResultProcessor

    fun onTaskFinished(task: Task, executedSuccessfully: Boolean)

    /** A task that ends in error or is stopped has finished without success. */
    fun updateTaskState(task: Task) {
        if (task.state == JobStatus.ERROR || task.state == JobStatus.STOPPED) onTaskFinished(task, false)
    }

    fun onTaskStarted(task: Task, taskName: String) = Log.i("${task.tag} Started $taskName")
}
