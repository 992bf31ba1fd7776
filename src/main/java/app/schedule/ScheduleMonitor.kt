package app.schedule

/** The scheduler listens here for schedule changes; none are reported yet. */
class ScheduleMonitor {
    interface Listener
}
