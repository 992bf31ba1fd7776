/*
 * Each method returns a copy of the schedule with scheduledTime and scheduleExecutionTime set to
 * the same new time. forSchedule returns this one mechanism for any schedule.
 */
package app.schedule

import app.task.store.BootTimeTracker

/**
 * Works out a task's first, next and retry schedule. One mechanism serves every schedule: its
 * initialDelay, repeatPeriod and delayMs set the times, and each run or retry is counted.
 */
class ScheduleMechanisms(private val clock: BootTimeTracker) {

    fun forSchedule(schedule: JobSchedule) = this

    fun createSchedule(schedule: JobSchedule) = at(schedule, clock.now() + schedule.initialDelay, 0)

    /**
     * For example, now 10000 with repeatPeriod 60000 gives 70000, the count becomes reruns, and
     * the last success becomes 10000.
     */
    fun nextSchedule(previousTaskSchedule: JobSchedule, reruns: Int, now: Long) =
            at(previousTaskSchedule, now + previousTaskSchedule.repeatPeriod, reruns)
                    .copy(lastSuccessfulExecutionTime = now)

    /**
     * Uses the clock rather than a passed time. A count of 2 with delayMs 5000 at time 10000 gives
     * 15000 and a count of 3.
     */
    fun retrySchedule(schedule: JobSchedule) =
            at(schedule, clock.now() + schedule.delayMs, schedule.currentExecutionCount + 1)

    private fun at(schedule: JobSchedule, time: Long, count: Int) =
            schedule.copy(scheduledTime = time, scheduleExecutionTime = time, currentExecutionCount = count)
}
