/*
 * Constraint for the device shutdown event; it is always satisfied, so it passes whenever it is
 * evaluated.
 */
package app.trigger

import app.constraint.Constraint
import app.datasource.DeviceShutdownDataSource

class DeviceShutdownTrigger(dataSource: DeviceShutdownDataSource) : Constraint(dataSource) {
    private val triggerType = ReceiverEvent.DEVICE_SHUTDOWN

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return true
    }
}
