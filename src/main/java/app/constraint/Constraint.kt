/*
 * Subclasses supply the event and the check. Equality and hash both call getTriggerType each time,
 * so it must return the same event while the object sits in a hashed set.
 */
package app.constraint

import app.trigger.ReceiverEvent
import app.trigger.TriggerListenerHolder

/**
 * A condition on one data source. Its id is its event, so two triggers of one event are equal and
 * are stored once.
 */
abstract class Constraint(dataSource: TriggerListenerHolder) {
    abstract fun getTriggerType(): ReceiverEvent

    abstract fun isSatisfied(): Boolean

    fun getId(): String = getTriggerType().name

    override fun equals(other: Any?) = other is Constraint && other.getId() == getId()

    override fun hashCode() = getId().hashCode()
}
