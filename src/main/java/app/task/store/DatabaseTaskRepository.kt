/*
 * Keeps tasks in two tables behind one shared data source: one for running tasks and one for
 * scheduled tasks. The mapper converts Task to TaskRecord when writing and back again when
 * reading. Every overriding method locks on the data source, so callers that lock the same object
 * take turns. Scheduled tasks are found by name but deleted by id. Only the running table is
 * created here, and some calls cast the source to SqlDatabase.
 */
package app.task.store

import android.database.sqlite.SQLiteException
import app.scheduling.JobStatus
import app.scheduling.Task
import app.storage.sqlite.SqlDatabase
import app.constraint.Constraint
import app.data.DataSource
import app.task.data.record.TaskRecord
import app.data.table.Table
import core.mobile.sdk.domain.mapper.ReversibleConverter

/**
 * Persists information of currently running and scheduled tasks.
 */
class DatabaseTaskRepository(
    private val dataSource: DataSource,
    private val taskMapper: ReversibleConverter<TaskRecord, Task>,
    private val currentlyRunningTasksTable: Table<TaskRecord>,
    private val scheduledTasksTable: Table<TaskRecord>
) : TaskRepository {

  /**
   * Building the repository casts the data source to SqlDatabase, so any other DataSource fails
   * here with ClassCastException.
   */
  init {
    (dataSource as SqlDatabase).createTable(currentlyRunningTasksTable)
  }

  /** Persists details of a running task in database. Returns count of added tasks. */
  override fun addCurrentlyRunning(task: Task): Long {
    synchronized(dataSource) {
      logger.d("${task.tag} Add to currently running tasks")
      // The stored copy always has initial state STARTED, whatever state the caller's task had.
      val runningTask = task.copy(initialState = JobStatus.STARTED)
      val taskRecord = taskMapper.reverse(runningTask)
      dataSource
              .insert(currentlyRunningTasksTable, currentlyRunningTasksTable.toContentValues(taskRecord))
      return 1L
    }
  }

  /** Update scheduled task if already present else add new one. Returns count of added tasks. */
  override fun upsertScheduledTask(task: Task): Long {
    synchronized(dataSource) {
      val taskRecord = taskMapper.reverse(task)
      // This runs while the lock is already held; JVM monitors are reentrant, so the nested
      // synchronized block in findScheduledTask does not deadlock.
      val taskToUpdate = findScheduledTask(task)
      if (taskToUpdate != null) {
        try {
          // Both the name match's id and the incoming id are removed before the insert. For
          // example, a stored row with id 5 named "sync" and a new task with id 7 named "sync"
          // lead to rows 5 and 7 being deleted and 7 being inserted.
          dataSource.delete(scheduledTasksTable, taskToUpdate.id)
          dataSource.delete(scheduledTasksTable, task.id)
        } catch (e: SQLiteException) {
          // An SQLiteException from either delete is only logged, and the insert below still runs.
          logger.d("Task to add: $task")
          logger.d("Task to update: $taskToUpdate")
        }
      }
      dataSource
              .insert(scheduledTasksTable, scheduledTasksTable.toContentValues(taskRecord))
      return 1L
    }
  }

    override fun getRetryCount(task: Task): Int {
        synchronized(dataSource) {
            val taskRecord = dataSource.find(scheduledTasksTable, task.id)
            // -1 means there is no scheduled record with this id.
            return taskRecord?.retryCount ?: -1
        }
    }

  /** Returns the task with same name if present. */
  override fun findScheduledTask(task: Task): Task? {
    synchronized(dataSource) {
      val taskRecords = (dataSource as SqlDatabase)
              .query(scheduledTasksTable, listOf("name"), listOf(task.name))
      if (taskRecords.isNotEmpty()) {
        // When several rows share the name, only the first returned row is used.
        return taskMapper.convert(taskRecords.first())
      }
    }
    return null
  }

  override fun isTaskRunning(task: Task): Boolean {
    synchronized(dataSource) {
      val tasks = dataSource.query(currentlyRunningTasksTable)
      // Running status is matched by name, not by id, after loading every row of the running
      // table.
      val isTaskRunning = tasks.any { it.name == task.name }
      logger.d("${task.tag} Task is running : $isTaskRunning")
      return isTaskRunning
    }
  }

  override fun deleteCurrentlyRunning(task: Task): Int {
    synchronized(dataSource) {
      return dataSource.delete(currentlyRunningTasksTable, task.id)
    }
  }

  override fun deleteScheduledTask(task: Task): Int {
    synchronized(dataSource) {
      return dataSource.delete(scheduledTasksTable, task.id)
    }
  }

  /** Deletes the stored record of [task] and stores it again. Returns count of added tasks. */
  override fun removeTask(task: Task): Long {
    synchronized(dataSource) {
      // The insert runs even when nothing was deleted, so this also adds a task that was not
      // stored before.
      val deletedCount = dataSource.delete(scheduledTasksTable, task.id)
      logger.d("${task.tag} Removed - $deletedCount")

      val taskRecord = taskMapper.reverse(task)
      dataSource
              .insert(scheduledTasksTable, scheduledTasksTable.toContentValues(taskRecord))
      return 1L
    }
  }

  /** Returns count of added [newTask]. */
  override fun replaceTask(oldTask: Task, newTask: Task): Long {
    // The new task's id is deleted as well as the old one, so the insert does not duplicate a row
    // that already has that id.
    synchronized(dataSource) {
      // delete old task
      var deletedCount = dataSource
              .delete(scheduledTasksTable, oldTask.id)
      logger.d("${oldTask.tag} Removed old - $deletedCount")
      // delete new task
      deletedCount = dataSource
              .delete(scheduledTasksTable, newTask.id)
      logger.d("${newTask.tag} Removed new - $deletedCount")

      // add new task
      val taskRecord = taskMapper.reverse(newTask)
      dataSource
              .insert(scheduledTasksTable, scheduledTasksTable.toContentValues(taskRecord))
      return 1L
    }
  }

  override fun getScheduledTasks(): List<Task> {
    synchronized(dataSource) {
      return dataSource
              .query(scheduledTasksTable)
              .map { taskMapper.convert(it) }
    }
  }

  override fun getCurrentlyRunningTasks(): List<Task> {
    synchronized(dataSource) {
      return dataSource
              .query(currentlyRunningTasksTable)
              .map { taskMapper.convert(it) }
    }
  }

  override fun updateTaskState(task: Task, enabled: Boolean): Task {
    synchronized(dataSource) {
      // Existence is checked by name, while the update below targets the incoming task's id.
      return if (findScheduledTask(task) != null) {
        val taskToUpdate = task.copy(isScheduledInPipeline = enabled)
        val record = taskMapper.reverse(taskToUpdate)
        (dataSource as SqlDatabase).update(scheduledTasksTable, scheduledTasksTable.toContentValues(record), record.id)
        taskToUpdate
      } else {
        logger.d("Task ${task.id} is not present in schedule task table. Returning.")
        task
      }
    }
  }

  /** Counts the occurrence of [constraint] in the given [tasks] */
  fun countMatches(tasks: List<Task>, constraint: Constraint): Int {
    // Execute and interruption triggers are both counted. For example, one task with execute
    // triggers [A, A, B] and interruption triggers [A] gives 3 for constraint A.
    return tasks.sumOf { task ->
      task.executeTriggers.count { it == constraint } + task.interruptionTriggers.count { it == constraint }
    }
  }
}
