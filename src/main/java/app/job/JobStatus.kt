/*
 * Lists the statuses a job can have, from READY to ERROR.
 */
package app.job

enum class JobStatus {
    READY,
    RUNNING,
    FINISHED,
    STOPPED,
    ERROR
}
