/*
 * Converts triggers to stored rows and back through the trigger factory.
 */
package app.database.mapping

import app.constraint.Constraint
import app.data.row.TriggerRow
import app.sdk.core.data.trigger.TriggerFactory
import app.trigger.ReceiverEvent

/** A trigger is stored as its event and rebuilt on the SDK's data sources. */
class TriggerMapper(private val triggerFactory: TriggerFactory) {
    /**
     * An unknown event name makes valueOf throw IllegalArgumentException, and the factory may also
     * return null.
     */
    fun toTrigger(row: TriggerRow): Constraint? = triggerFactory.create(ReceiverEvent.valueOf(row.event))

    /**
     * Id and event both become the event name here, so a row is always returned.
     */
    fun toRow(trigger: Constraint): TriggerRow? = TriggerRow(trigger.getId(), trigger.getTriggerType().name)
}
