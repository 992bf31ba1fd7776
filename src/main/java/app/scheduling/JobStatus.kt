/*
 * Lists the states a scheduled job can be in and resolves a state from its exact name.
 */
package app.scheduling

enum class JobStatus {
    WAITING_FOR_TRIGGERS,
    READY,
    STARTED,
    COMPLETED,
    STOPPED,
    UNSCHEDULED,
    ERROR;

    companion object {

        //Get by name
        fun findByName(jobStatusName: String): JobStatus? {
            // Compares exactly and case-sensitively against each constant's name, so a name that
            // matches none gives null rather than an exception.
            for (jobStatusType in values()) {
                if (jobStatusType.name == jobStatusName) {
                    return jobStatusType
                }
            }
            return null
        }
    }
}
