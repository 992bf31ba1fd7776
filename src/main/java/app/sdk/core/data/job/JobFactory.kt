/*
 * Each call builds a new job from a name. Names are compared exactly, case included. A name that
 * matches neither SEND_RESULTS nor any InstructionType gives null.
 */
package app.sdk.core.data.job

import app.core.job.JobId
import app.job.Job
import app.task.store.JobResultRepository
import sdk.core.app.measurement.InstructionType

/** Creates a job by name: SEND_RESULTS, or the measurement of an instruction type. */
class JobFactory(private val jobResultRepository: JobResultRepository) {
    fun create(name: String): Job? = if (name == JobId.SEND_RESULTS.name) {
        SendResultsJob(jobResultRepository)
    } else {
        InstructionType.values().firstOrNull { it.name == name }?.let(::MeasurementJob)
    }
}
