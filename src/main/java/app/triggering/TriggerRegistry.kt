/*
 * Keeps stored triggers and their broadcast receivers in step with the tasks. start registers
 * receivers for every stored trigger. addTrigger stores both trigger lists of a task and registers
 * their receivers.
 */
package app.triggering

import app.constraint.Constraint
import app.constraint.ConstraintStore
import app.events.ReceiverTypeMapper
import app.scheduling.Task
import app.task.store.DatabaseTaskRepository
import core.mobile.sdk.app.receiver.TriggerReceiver

/**
 * Stores the triggers of tasks and listens to the broadcasts that change them. A trigger is
 * removed once no stored task uses it.
 */
class TriggerRegistry(
        private val constraintStore: ConstraintStore,
        private val taskRepository: DatabaseTaskRepository,
        private val receiverTypeMapper: ReceiverTypeMapper,
        private val triggerReceiver: TriggerReceiver) {

    fun start() = constraintStore.getTriggers().forEach(::listen)

    fun addTrigger(task: Task) = triggersOf(task).forEach {
        constraintStore.addTrigger(it)
        listen(it)
    }

    fun removeTrigger(task: Task) {
        val tasks = taskRepository.getScheduledTasks()
        // Reads the scheduled tasks once, then removes from the store only the triggers that
        // countMatches finds in none of them.
        triggersOf(task).filter { taskRepository.countMatches(tasks, it) == 0 }.forEach(constraintStore::removeTrigger)
    }

    private fun triggersOf(task: Task) = task.executeTriggers + task.interruptionTriggers

    private fun listen(trigger: Constraint) {
        // A trigger type that the mapper converts to null gets no receiver.
        receiverTypeMapper.convert(trigger.getTriggerType())?.let(triggerReceiver::register)
    }
}
