/*
 * An empty holder for the scheduler's Listener interface, which declares no methods.
 */
package app.schedule

/** Where the task scheduler listens for changes of its tasks' schedules. */
class ScheduleMonitor {
    interface Listener
}
