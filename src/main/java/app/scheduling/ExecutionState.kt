/*
 * The choices the scheduler acts on for a task, most of them set by ExecutionChecker.
 */
package app.scheduling

/** What the scheduler does with a task now. */
enum class ExecutionState {
    EXECUTE_IMMEDIATELY,
    EXECUTE_IMMEDIATELY_IGNORE_DELAY,
    EXECUTE_LATER,
    DO_NOTHING,
    DO_NOT_HAVE_CONSENT,
    WAITING_FOR_TRIGGERS,
    SCHEDULE
}
