/*
 * Its single value, SEND_RESULTS, names the job that sends results.
 */
package app.core.job

/** Names of the jobs that are not measurements. */
enum class JobId {
    SEND_RESULTS
}
