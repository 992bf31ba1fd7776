/*
 * getExecutionState runs its checks in order and returns the first one that applies. The order is
 * the executor switch in prefs, consent, the shared network-intensive flag, triggers, the manual
 * flag, and finally the scheduled time against BootTimeTracker.
 */
package app.scheduling

import android.content.SharedPreferences
import app.core.data.NetworkTrafficRepository
import app.task.store.BootTimeTracker
import app.task.store.PrivacyRepository
import app.task.store.TaskRepository
import app.triggering.TriggerChecker

/**
 * Decides whether a task runs now, later or not at all, and whether it can run now. A stopped
 * executor runs nothing, and a network-intensive task waits while another one runs.
 */
class ExecutionChecker(
        val taskRepository: TaskRepository,
        private val privacyRepository: PrivacyRepository,
        private val networkTrafficRepository: NetworkTrafficRepository,
        private val triggerChecker: TriggerChecker,
        private val clock: BootTimeTracker,
        private val prefs: SharedPreferences) {

    fun getExecutionState(task: Task, force: Boolean): ExecutionState = when {
        // A missing key counts as enabled, so only a stored false stops the executor.
        !prefs.getBoolean(KEY_EXECUTOR_ENABLED, true) -> ExecutionState.DO_NOTHING
        !task.schedule.privacyIndependent && !privacyRepository.hasConsent() -> ExecutionState.DO_NOT_HAVE_CONSENT
        task.isNetworkIntensive && networkTrafficRepository.intensiveWork.get() -> ExecutionState.DO_NOTHING
        !triggerChecker.isSatisfied(task) || triggerChecker.isInterrupted(task) -> ExecutionState.WAITING_FOR_TRIGGERS
        // Manual tasks skip only the time check; consent, the intensive-work flag and triggers can
        // still hold them back.
        task.schedule.manual -> ExecutionState.EXECUTE_IMMEDIATELY_IGNORE_DELAY
        // A scheduledTime equal to now already counts: 5000 at time 5000 runs now, while at time
        // 4999 it returns EXECUTE_LATER.
        canExecute(task) -> ExecutionState.EXECUTE_IMMEDIATELY
        else -> ExecutionState.EXECUTE_LATER
    }

    /** A task can run now once its time has come. */
    fun canExecute(task: Task) = task.schedule.scheduledTime <= clock.now()

    companion object {
        const val KEY_EXECUTOR_ENABLED = "task_executor_enabled"
    }
}
