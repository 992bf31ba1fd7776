package app.sdk.core.domain.scheduling

import app.scheduling.Task

/** A pipeline that runs tasks. ExecutionPipeline calls its three calls execute, stop and remove. */
interface Scheduler {
    fun schedule(task: Task, priority: Int, immediate: Boolean)

    fun unschedule(task: Task)

    fun cancel(task: Task)

    fun execute(task: Task, runMode: Int, isRetry: Boolean) = schedule(task, runMode, isRetry)

    fun stop(task: Task) = cancel(task)

    fun remove(task: Task) = unschedule(task)
}
