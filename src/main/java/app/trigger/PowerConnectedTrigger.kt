/*
 * Checks whether the data source's power state matches the chosen type: CONNECTED requires power
 * to be connected, and DISCONNECTED requires it to be absent.
 */
package app.trigger

import app.constraint.Constraint
import app.datasource.PowerDataSource

class PowerConnectedTrigger(private val powerConnectedTriggerType: PowerConnectedTriggerType,
                            private val dataSource: PowerDataSource
                            ) : Constraint(dataSource) {
    private val triggerType = powerConnectedTriggerType.triggerType

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return if (powerConnectedTriggerType == PowerConnectedTriggerType.CONNECTED) {
            dataSource.isPowerConnected()
        } else {
            !dataSource.isPowerConnected()
        }
    }

}
