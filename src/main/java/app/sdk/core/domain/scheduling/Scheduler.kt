/*
 * The contract for task pipelines: schedule with a priority, immediately or not; unschedule; and
 * cancel.
 */
package app.sdk.core.domain.scheduling

import app.scheduling.Task

/** A pipeline that runs tasks. */
interface Scheduler {
    fun schedule(task: Task, priority: Int, immediate: Boolean)

    fun unschedule(task: Task)

    fun cancel(task: Task)
}
