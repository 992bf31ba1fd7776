/*
 * Passes tasks to the ExecutionPipeline. When the delay is ignored, the task goes to the short
 * pipeline with true; otherwise it goes to executeWithSchedule, and stop is passed through
 * unchanged. copyTask also adds the original's pending callbacks to the copy.
 */
package app.scheduling

/** Runs tasks through the execution pipeline. */
class TaskExecutor(private val executionPipeline: ExecutionPipeline) {

    /** Ignoring the delay sends the task straight to the short pipeline, to run at once. */
    fun execute(task: Task, ignoreDelay: Boolean = false) {
        if (ignoreDelay) executionPipeline.executeShortPipeline(task, true) else executionPipeline.executeWithSchedule(task)
    }

    fun stop(task: Task) = executionPipeline.stop(task)

    /** The copy keeps the task's state and its results. */
    fun copyTask(task: Task) = task.copy(initialState = task.state).also { it.pendingCallbacks.addAll(task.pendingCallbacks) }
}
