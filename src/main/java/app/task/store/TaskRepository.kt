/*
 * Declares the task store as two sets, scheduled tasks and running tasks, each with its own add,
 * read and delete calls, plus calls that act on a task as a whole.
 */
package app.task.store

import app.scheduling.Task

/** The stored scheduled tasks and the tasks running now. */
interface TaskRepository {
    fun addCurrentlyRunning(task: Task): Long

    fun upsertScheduledTask(task: Task): Long

    fun getRetryCount(task: Task): Int

    fun findScheduledTask(task: Task): Task?

    fun isTaskRunning(task: Task): Boolean

    fun deleteCurrentlyRunning(task: Task): Int

    fun deleteScheduledTask(task: Task): Int

    fun removeTask(task: Task): Long

    fun replaceTask(oldTask: Task, newTask: Task): Long

    fun getScheduledTasks(): List<Task>

    fun getCurrentlyRunningTasks(): List<Task>

    /** Marks the stored task as in a pipeline or out of it. */
    fun updateTaskState(task: Task, enabled: Boolean): Task
}
