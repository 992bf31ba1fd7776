/*
 * Runs tasks on an ExecutorService inside this process: each submitted runner sleeps until the
 * scheduled time, marks the task started, prepares every job and then executes them in order. The
 * futures map is locked on itself and keyed by task name, so cancel can interrupt a pending run;
 * unschedule only forgets it.
 */
package app.ipc

import app.core.job.JobId
import app.task.store.BootTimeTracker
import app.sdk.core.domain.scheduling.Scheduler
import app.scheduling.Task
import app.scheduling.JobStatus
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

internal class ExecutorTaskScheduler(
    private val executorService: ExecutorService,
    private val dateTimeRepository: BootTimeTracker
) : Scheduler {

    /**
     * One future per task name; scheduling the same name again overwrites the entry without
     * cancelling the earlier run.
     */
    private var futures = HashMap<String, Future<*>>()

    override fun schedule(task: Task, priority: Int, immediate: Boolean) {
        synchronized(futures) {
            val runner = DelayedTaskRunner(task, immediate, dateTimeRepository)
            val future = executorService.submit(runner)
            futures[task.name] = future
        }
    }

    override fun unschedule(task: Task) {
        synchronized(futures) {
            // Once removed, a later cancel can no longer interrupt this run.
            futures.remove(task.name)
            // do not cancel the already running job
        }
    }

    override fun cancel(task: Task) {
        // A running task is asked to stop before its future is interrupted.
        if (task.state == JobStatus.STARTED) {
            task.stop()
        }

        synchronized (futures) {
            val future = futures[task.name]
            // Interrupting a runner still in Thread.sleep throws InterruptedException, so that run
            // ends before it marks the task started.
            future?.cancel(true)
            futures.remove(task.name)
        }
    }

    private class DelayedTaskRunner(
        private val task: Task,
        private val immediate: Boolean,
        private val dateTimeRepository: BootTimeTracker
    ) : Runnable {

        override fun run() {
            val delayInMs = if (immediate) {
                0L
            } else {
                val scheduleTime = task.schedule.scheduledTime
                // Example: scheduled 10_000, now 7_500 gives a 2_500 ms sleep; a past time gives a
                // negative delay and no sleep.
                scheduleTime - dateTimeRepository.now()
            }

            if (delayInMs > 0) {
                Thread.sleep(delayInMs)
            }

            // a task that is already running is not started again
            if (task.state === JobStatus.STARTED) {
                return
            }

            // Set before the listener is told, so a second runner for this task that wakes later
            // returns early.
            task.state = JobStatus.STARTED

            task.taskListener?.onTaskStarted(task, task.name)

            // execute the jobs
            for (job in task.jobs) {
                // Every job is prepared before the first one executes.
                job.prepare(task)
            }

            for (job in task.jobs) {
                // Before a SEND_RESULTS job, the task's results are saved; then it is executed like
                // any other job.
                if (job.name == JobId.SEND_RESULTS.name) {
                    task.saveResults()
                }

                // Each job gets the task's id, name and data endpoint.
                job.execute(task.id, task.name, task.dataEndpoint)
            }
        }
    }
}
