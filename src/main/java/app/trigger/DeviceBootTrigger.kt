/*
 * Constraint for the device boot event; it is always satisfied, so it passes whenever it is
 * evaluated.
 */
package app.trigger

import app.constraint.Constraint
import app.datasource.DeviceBootDataSource

class DeviceBootTrigger(dataSource: DeviceBootDataSource) : Constraint(dataSource) {
    private val triggerType = ReceiverEvent.DEVICE_BOOT

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return true
    }
}
