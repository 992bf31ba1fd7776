/*
 * Drives the lifecycle of stored tasks. It persists tasks and registers their triggers, then
 * decides for each task whether to run it now, run it later, wait for triggers or do nothing, and
 * hands the work to the executor. When a task finishes, it works out the next schedule, a retry or
 * removal. Entry points such as trigger checks, re-scheduling and pre-configured tasks all funnel
 * into scheduleTask, which runs under a shared lock; JVM monitors are reentrant, so nested calls
 * from methods already holding it proceed. The scheduler sets itself as each executed task's
 * listener so that onTaskFinished closes the loop, and callbacks stored by task name during
 * scheduling are delivered there.
 */
package app.scheduling

import android.annotation.SuppressLint
import app.ipc.TaskFactory
import app.task.store.BootTimeTracker
import app.task.store.PrivacyRepository
import app.task.store.TaskRepository
import app.trigger.TriggerListenerHolder
import app.core.data.NetworkTrafficRepository
import app.job.JobResultProcessor
import app.schedule.ScheduleMechanisms
import app.schedule.ScheduleMonitor
import app.triggering.TriggerChecker
import app.triggering.TriggerMonitor
import app.triggering.TriggerRegistry
import app.logging.Log

class TaskScheduler(
    private val taskExecutor: TaskExecutor,
    private val taskRepository: TaskRepository,
    private val executionChecker: ExecutionChecker,
    private val triggerChecker: TriggerChecker,
    private val triggerRegistry: TriggerRegistry,
    triggerMonitor: TriggerMonitor,
    scheduleMonitor: ScheduleMonitor,
    override val jobResultProcessor: JobResultProcessor,
    private val taskFactory: TaskFactory,
    private val dateTimeRepository: BootTimeTracker,
    private val privacyRepository: PrivacyRepository,
    private val scheduleMechanisms: ScheduleMechanisms,
    private val networkTrafficRepository: NetworkTrafficRepository
) : TaskListener, TriggerMonitor.Listener, ScheduleMonitor.Listener {

    /**
     * Holds callbacks keyed by task name, and storing a second one for the same name replaces the
     * first. It is accessed only under its own monitor, separate from lock, and is drained in
     * onTaskFinished.
     */
    private val pendingCallbacks = HashMap<String, TaskCallback>()

    // Guards the scheduling flow against concurrent calls from different threads
    private val lock: Any = Any()

    /**
     * Registers this scheduler as the trigger monitor's listener and starts the trigger registry
     * as soon as the instance is built.
     */
    init {
        triggerMonitor.listener = this
        triggerRegistry.start()
    }

    /**
     * On each trigger check, running tasks whose triggers report interruption are stopped first,
     * and then every stored non-manual task goes through the schedule flow again.
     */
    override fun checkTriggers(triggerDataSource: TriggerListenerHolder) {
        synchronized(lock) {
            Log.i("####################################################################")
            Log.i("Checking triggers against ${triggerDataSource::class.java.simpleName}")
            Log.i("####################################################################")
            stopRunningTasks()
            scheduleStoredTasks()
        }
    }

    /**
     * Persists or updates the task, then registers its triggers only if its schedule is privacy
     * independent or consent has been given; otherwise the task stays stored but has no trigger
     * registered.
     */
    fun addTask(task: Task) {
        Log.i("${task.tag} Add task")
        taskRepository.upsertScheduledTask(task)

        val registerTriggers = task.schedule.privacyIndependent || privacyRepository.hasConsent()
        Log.i("${task.tag} Register triggers: $registerTriggers")
        if (registerTriggers) {
            Log.i("${task.tag} Add triggers")
            triggerRegistry.addTrigger(task)
        } else {
            Log.i("${task.tag} Don't register triggers")
        }
    }

    /**
     * Re-schedules all stored tasks, forcing them to be stored and their triggers registered again
     */
    @SuppressLint("MissingPermission")
    fun rescheduleTasks() = synchronized(lock) {
        // Passing force = true makes scheduleTask re-add each task and its triggers even though
        // the task is already stored, and the flag is also handed to the execution checker.
        val persistedTasks = taskRepository.getScheduledTasks()

        Log.i("${persistedTasks.size} Tasks to re-schedule")
        persistedTasks.forEach { task ->
            scheduleTask(task, force = true)
        }
    }

    /**
     * Schedules pre configured tasks
     */
    fun schedulePreConfiguredTasks(preConfiguredTasks: List<Task>) =
        synchronized(lock) {
            // Matches tasks to stored ones by name only. A match keeps its stored timing via
            // updateExistingTask, an unmatched manual task is skipped, and any other unmatched
            // task gets a fresh schedule.
            val persistedTasks = taskRepository.getScheduledTasks()
            Log.i("Schedule pre configured tasks - start")

            preConfiguredTasks.forEach { preConfiguredTask ->
                Log.i("${preConfiguredTask.tag} Checking if present")

                val existingTask = persistedTasks.firstOrNull { it.name == preConfiguredTask.name }
                if (existingTask != null) {
                    Log.i("${preConfiguredTask.tag} Update existing pre-configured task")
                    updateExistingTask(preConfiguredTask, existingTask)
                } else if (!preConfiguredTask.schedule.manual) {
                    schedulePreConfiguredTask(preConfiguredTask)
                } else {
                    Log.i("${preConfiguredTask.tag} Ignoring manual execution task")
                }
            }

            Log.i("Schedule pre configured tasks - end")
        }

    fun schedulePreConfiguredTask(preConfiguredTask: Task) {
        // The mechanism chosen for the schedule builds the initial schedule, and the copy carrying
        // that schedule is what gets stored and scheduled.
        val nextSchedule =
            scheduleMechanisms.forSchedule(preConfiguredTask.schedule).createSchedule(
                preConfiguredTask.schedule
            )
        val nextPreConfiguredTask = preConfiguredTask.copy(schedule = nextSchedule)
        Log.i("${nextPreConfiguredTask.tag} Schedule pre configured task")
        scheduleTask(nextPreConfiguredTask)
    }

    fun stopRunningTasks() {
        val currentlyRunningTasks = taskRepository.getCurrentlyRunningTasks()
        Log.i("${currentlyRunningTasks.size} running tasks found")
        // Stops only the running tasks that the trigger checker reports as interrupted. The
        // scheduler is the task's listener only while stop is called on the task and the executor,
        // and it is cleared afterwards.
        currentlyRunningTasks.forEach { task ->
            if (triggerChecker.isInterrupted(task)) {
                Log.i("${task.tag} Interrupted")
                task.taskListener = this
                task.stop()
                Log.i("${task.tag} Stop")
                taskExecutor.stop(task)
                task.taskListener = null
            }
        }
    }

    /**
     * Runs when a task's run ends. It removes the task from the running set, clears the network
     * flag for network-intensive tasks, chooses between rescheduling and ending the task, and
     * finally delivers any pending callback.
     */
    override fun onTaskFinished(task: Task, executedSuccessfully: Boolean) {
        taskRepository.deleteCurrentlyRunning(task)

        val copiedTask = taskExecutor.copyTask(task)

        // Clears the shared network-traffic flag once a network-using task finishes.
        if (task.isNetworkIntensive) {
            networkTrafficRepository.intensiveWork.set(false)
        }

        // A retry count of -1 blocks rescheduling outright, as does an UNSCHEDULED state.
        // Otherwise, retries of -1 or a run-once schedule always reschedule and retries of 0 never
        // do. A positive limit reschedules while it exceeds the stored count: retries 3 with count
        // 2 reschedules, while count 3 stops.
        val currentRunCount = taskRepository.getRetryCount(copiedTask)
        val shouldReschedule = currentRunCount > -1 &&
                copiedTask.state != JobStatus.UNSCHEDULED &&
                with(copiedTask.schedule) {
                    if (retries == -1 || runOnce) {
                        true
                    } else if (retries == 0) {
                        false
                    } else {
                        val currentCount = taskRepository.getRetryCount(copiedTask)
                        retries > currentCount
                    }
                }

        Log.i("${copiedTask.tag} Finished work")
        Log.i("${copiedTask.tag} shouldReschedule: $shouldReschedule executedSuccessfully: $executedSuccessfully currentRunCount: $currentRunCount")

        val taskToRemember = if (shouldReschedule) {
            val nextTask =
                if (executedSuccessfully) {
                    val previousTime = copiedTask.schedule.scheduledTime
                    Log.i("${copiedTask.tag} Update new task. Time $previousTime")

                    val taskSchedule = scheduleMechanisms
                        .forSchedule(copiedTask.schedule)
                        .nextSchedule(
                            previousTaskSchedule = copiedTask.schedule,
                            reruns = currentRunCount + 1,
                            now = dateTimeRepository.now()
                        )

                    val newTask = copiedTask.copy(
                        time = dateTimeRepository.now(),
                        schedule = taskSchedule
                    )
                    val currentTime = newTask.schedule.scheduledTime
                    Log.i("${newTask.tag} Update new task. Time $currentTime")
                    taskRepository.replaceTask(copiedTask, newTask)
                    newTask
                } else {
                    copiedTask
                }

            copiedTask.taskListener = null

            // Recreate the jobs of the task so that no state of the previous run is kept
            val now = taskFactory.dateTimeRepository.now()
            // Rebuilds the jobs by name through the job factory, and any name the factory returns
            // null for is dropped from the refreshed task.
            val refreshedJobs = nextTask.jobs.mapNotNull { job ->
                taskFactory.jobFactory.create(job.name)
            }
            val refreshedTask = nextTask.copy(
                time = now,
                jobs = refreshedJobs
            )

            taskRepository.replaceTask(nextTask, refreshedTask)

            // Run-once tasks go back to waiting for their triggers instead of being scheduled again
            if (refreshedTask.schedule.runOnce) {
                val newTaskWithReset = refreshedTask.copy()
                newTaskWithReset.markWaitingForTriggers()
                taskRepository.replaceTask(refreshedTask, newTaskWithReset)

                // Returning here skips the rest of this method, so for run-once tasks the network
                // rescheduling and callback delivery below are not reached.
                return
            }

            // Passing previousFailed lets scheduleTask apply the retry schedule when a failed task
            // is due to run again immediately.
            scheduleTask(
                refreshedTask,
                previousFailed = !executedSuccessfully
            )

            nextTask
        } else {
            // When a task is not rescheduled, any task whose name contains custom is stopped,
            // deleted from storage and has its trigger removed; other tasks stay stored.
            if (copiedTask.name.contains("custom")) {
                taskExecutor.stop(copiedTask)
                taskRepository.deleteScheduledTask(copiedTask)
                triggerRegistry.removeTrigger(copiedTask)
            }

            copiedTask
        }

        // After a successful execution the other network tasks are scheduled again
        if (executedSuccessfully) {
            // Excludes the finished task by name, so only the other scheduled network-intensive
            // tasks are passed to scheduleTask.
            val taskSet = taskRepository.getScheduledTasks()
                .filter { scheduledTask -> scheduledTask.name != taskToRemember.name }

            taskSet
                .filter { it.isNetworkIntensive }
                .forEach { networkTask ->
                    scheduleTask(networkTask)
                }
        }

        // Hands the copied task's pending callbacks to the stored callback and then removes it, so
        // each stored callback fires at most once.
        synchronized(pendingCallbacks) {
            pendingCallbacks[copiedTask.name]?.onResult(copiedTask.pendingCallbacks)
            pendingCallbacks.remove(copiedTask.name)
        }
    }

    /**
     * Stamps the schedule's start time with the current time and replaces the stored task with
     * this copy, which is the one handed to the executor.
     */
    fun copyTaskForExecution(task: Task): Task {
        val taskCopy = task.copy(
            schedule = task.schedule.copy(
                startTime = dateTimeRepository.now()
            )
        )
        taskRepository.replaceTask(task, taskCopy)
        return taskCopy
    }

    /**
     * Schedules a task unless it is currently running.
     */
    fun scheduleTask(
        task: Task,
        taskCallback: TaskCallback? = null,
        force: Boolean = false,
        previousFailed: Boolean = false
    ): Unit = synchronized(lock) {

        Log.i("${task.tag} Begin schedule flow")
        Log.i("${task.tag} Task state: ${task.state}")

        // A task already reported as running is left alone, and its callback is not stored either.
        if (executionChecker.taskRepository.isTaskRunning(task)) {
            Log.i("${task.tag} Is running. Ignore task.")
            return
        }

        storeCallback(task, taskCallback)

        // Stores unknown tasks, or any task when force is set, and registers their triggers before
        // the execution state is computed.
        val storedTask: Task? = taskRepository.findScheduledTask(task)
        if (storedTask == null || force) {
            addTask(task)
        }

        // The returned nextTask may carry a retry schedule, and hasReExecuted is true only in that
        // case.
        val (nextTask, hasReExecuted) = checkFailedExecution(task, force, previousFailed)

        Log.i("${nextTask.tag} Before execution state")
        val executionState = executionChecker.getExecutionState(nextTask, force)
        Log.i("${nextTask.tag} Execution state: $executionState")

        // WAITING_FOR_TRIGGERS only marks and stores the task. DO_NOTHING and DO_NOT_HAVE_CONSENT
        // schedule the task for later only when a retry schedule was just applied, and otherwise
        // nothing happens.
        when (executionState) {
            ExecutionState.WAITING_FOR_TRIGGERS -> {
                val waitForTriggers = nextTask.copy()
                waitForTriggers.markWaitingForTriggers()
                taskRepository.replaceTask(nextTask, waitForTriggers)
            }
            ExecutionState.EXECUTE_IMMEDIATELY -> executeImmediately(task = nextTask, ignoreDelay = false)
            ExecutionState.EXECUTE_IMMEDIATELY_IGNORE_DELAY -> executeImmediately(task = nextTask, ignoreDelay = true)
            ExecutionState.EXECUTE_LATER, ExecutionState.SCHEDULE -> executeLater(nextTask)
            ExecutionState.DO_NOT_HAVE_CONSENT -> {
                if (hasReExecuted) {
                    Log.i("${nextTask.tag} Force re-scheduled due to failure.")
                    executeLater(nextTask)
                }
            }
            ExecutionState.DO_NOTHING -> {
                if (hasReExecuted) {
                    Log.i("${nextTask.tag} Force re-scheduled due to failure.")
                    executeLater(nextTask)
                }
            }
        }
    }

    /**
     * With previousFailed false, the task comes back unchanged with false. Otherwise the execution
     * state is checked again, and only a state that says to run immediately gives the task the
     * mechanism's retry schedule, stores it and returns true; every other state leaves the task
     * unchanged.
     */
    fun checkFailedExecution(task: Task, force: Boolean, previousFailed: Boolean): Pair<Task, Boolean> {
        if (previousFailed) {
            Log.i("${task.tag} Previous execution failed. Check execution state.")
            val failedState = executionChecker.getExecutionState(task, force)
            Log.i("${task.tag} Failed execution state: $failedState")
            return when (failedState) {
                ExecutionState.EXECUTE_IMMEDIATELY,
                ExecutionState.EXECUTE_IMMEDIATELY_IGNORE_DELAY -> {
                    val taskSchedule = scheduleMechanisms
                        .forSchedule(task.schedule)
                        .retrySchedule(task.schedule)

                    val newTask = task.copy(
                        time = dateTimeRepository.now(),
                        schedule = taskSchedule
                    )

                    val currentTime = newTask.schedule.scheduledTime
                    Log.i("${newTask.tag} Update task after failed execution. Time $currentTime")

                    taskRepository.replaceTask(task, newTask)
                    newTask to true
                }

                ExecutionState.EXECUTE_LATER,
                ExecutionState.DO_NOTHING,
                ExecutionState.DO_NOT_HAVE_CONSENT,
                ExecutionState.WAITING_FOR_TRIGGERS,
                ExecutionState.SCHEDULE -> {
                    task to false
                }
            }
        } else {
            return task to false
        }
    }

    /**
     * Takes the new definition but keeps the stored schedule's delay, start time, flex, scheduled
     * time, required network and privacy independence. Re-applying a pre-configured task therefore
     * does not reset its timing, while the other schedule and task fields come from the new task.
     */
    fun updateExistingTask(task: Task, existingTask: Task) {
        Log.i("${task.tag} is found, update contents of existing schedule")

        val existingSchedule = existingTask.schedule

        val newSchedule = task.schedule
        val mergedSchedule = newSchedule.copy(
            delayMs = existingSchedule.delayMs,
            startTime = existingSchedule.startTime,
            flexMs = existingSchedule.flexMs,
            scheduledTime = existingSchedule.scheduledTime,
            requiredNetwork = existingSchedule.requiredNetwork,
            privacyIndependent = existingSchedule.privacyIndependent
        )

        val newTask = task.copy(schedule = mergedSchedule)

        taskRepository.replaceTask(existingTask, newTask)
    }

    /**
     * A null callback leaves any callback already stored under that name in place.
     */
    fun storeCallback(task: Task, taskCallback: TaskCallback?) {
        if (taskCallback != null) {
            synchronized(pendingCallbacks) {
                pendingCallbacks[task.name] = taskCallback
            }
        }
    }

    /**
     * Skips manual tasks and passes every other stored task through scheduleTask without force.
     */
    fun scheduleStoredTasks() = synchronized(lock) {
        val scheduledTasks = taskRepository.getScheduledTasks()
        Log.i("${scheduledTasks.size} scheduled tasks found")
        scheduledTasks.forEach { task ->
            if (!task.schedule.manual) {
                scheduleTask(task)
            } else {
                Log.i("${task.tag} ignoring as manual task")
            }
        }
    }

    /**
     * Unlike executeLater, this records the task as currently running and passes ignoreDelay to
     * the executor.
     */
    fun executeImmediately(task: Task, ignoreDelay: Boolean) {
        val taskCopy = copyTaskForExecution(task)
        Log.i("${task.tag} Executing immediately. Ignore delay $ignoreDelay")
        taskCopy.taskListener = this
        taskRepository.addCurrentlyRunning(task)
        taskExecutor.execute(taskCopy, ignoreDelay)
    }

    /**
     * Hands the stamped copy to the executor without marking it as running and without a delay
     * flag.
     */
    fun executeLater(task: Task) {
        val taskCopy = copyTaskForExecution(task)
        Log.i("${task.tag} Executing later")
        taskCopy.taskListener = this
        taskExecutor.execute(taskCopy)
    }
}
