/*
 * With no execute triggers a task is always satisfied; with no interruption triggers it is never
 * interrupted.
 */
package app.triggering

import app.scheduling.Task

class TriggerChecker {
    /** All execute triggers hold. */
    fun isSatisfied(task: Task) = task.executeTriggers.all { it.isSatisfied() }

    /** Any interruption trigger holds. */
    fun isInterrupted(task: Task) = task.interruptionTriggers.any { it.isSatisfied() }
}
