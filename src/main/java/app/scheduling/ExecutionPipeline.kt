/*
 * Sends each task to one of two schedulers. executeWithSchedule records the task as scheduled and
 * asks the ExecutionChecker whether it can run now. If it can, the task is flagged for intensive
 * network work where relevant, recorded as running and put in the short scheduler. If not, it goes
 * to the long scheduler. stop and unschedule act on both schedulers, so callers need not track
 * which one holds a task.
 */
package app.scheduling

import app.core.data.NetworkTrafficRepository
import app.sdk.core.domain.scheduling.Scheduler
import app.task.store.TaskRepository
import timber.log.Timber

class ExecutionPipeline(
        val shortPipeline: Scheduler,
        val longPipeline: Scheduler,
        val executionChecker: ExecutionChecker,
        private val taskRepository: TaskRepository,
        private val networkTrafficRepository: NetworkTrafficRepository) {

    /**
     * Only network-intensive tasks set the shared intensiveWork flag; any other task returns
     * without touching it.
     */
    private fun startIntensiveWork(task: Task) {
        if (!task.isNetworkIntensive) return
        Timber.d("${task.tag} Start intensive work")
        networkTrafficRepository.intensiveWork.set(true)
    }

    fun stop(task: Task) {
        Timber.e("${task.tag} Stop task")
        shortPipeline.cancel(task)
        longPipeline.cancel(task)
    }

    fun unschedule(task: Task): Task {
        Timber.i("${task.tag} Unschedule task")
        // The copy has isScheduledInPipeline false, and reset() returns a further copy whose state
        // starts as READY.
        val newTask = task.copy(isScheduledInPipeline = false).reset()
        // The repository is updated with false before either scheduler drops the task.
        taskRepository.updateTaskState(newTask, false)
        shortPipeline.unschedule(newTask)
        longPipeline.unschedule(newTask)
        return newTask
    }

    fun executeWithSchedule(task: Task) {
        Timber.i("${task.tag} Execute with schedule")
        taskRepository.updateTaskState(task, true)
        // Only this branch flags intensive work and adds the task to the running set; a task
        // deferred to the long scheduler gets neither.
        if (executionChecker.canExecute(task)) {
            startIntensiveWork(task)
            taskRepository.addCurrentlyRunning(task)
            shortPipeline.schedule(task, task.schedule.runMode, false)
        } else {
            longPipeline.schedule(task, task.schedule.runMode, false)
        }
    }

    /**
     * Skips the ExecutionChecker and addCurrentlyRunning, and passes the caller's isRetry instead
     * of the fixed false used above.
     */
    fun executeShortPipeline(task: Task, isRetry: Boolean) {
        Timber.i("${task.tag} Execute with schedule")
        startIntensiveWork(task)
        taskRepository.updateTaskState(task, true)
        shortPipeline.schedule(task, task.schedule.runMode, isRetry)
    }

    init {
        Timber.d("Using ${longPipeline::class.java.simpleName} for the long pipeline")
    }
}
