/*
 * Holds the collaborators for building tasks, jobs and triggers. Of these, only the trigger
 * factory is used here; the job factory and the date-time repository are exposed publicly.
 */
package app.ipc

import app.logging.CrashReporter
import app.sdk.core.data.job.JobFactory
import app.trigger.ReceiverEvent
import app.sdk.core.data.trigger.TriggerFactory
import core.mobile.sdk.domain.mapper.Converter
import app.task.store.BootTimeTracker
import app.sdk.core.domain.repository.ConfigRepository
import app.task.store.JobResultRepository
import app.scheduling.Task
import app.constraint.Constraint

class TaskFactory(
    private val triggerFactory: TriggerFactory,
    val jobFactory: JobFactory,
    private val jobResultRepository: JobResultRepository,
    val dateTimeRepository: BootTimeTracker,
    private val configRepository: ConfigRepository,
    private val taskMapper: Converter<Constraint, Task>,
    private val crashReporter: CrashReporter
) {

    /**
     * Returns a one-element list when the factory yields a trigger for the event and an empty list
     * when it returns null.
     */
    fun createTriggers(event: ReceiverEvent) = triggerFactory.create(event)?.let { trigger ->
        listOfNotNull(trigger)
    }.orEmpty()
}
