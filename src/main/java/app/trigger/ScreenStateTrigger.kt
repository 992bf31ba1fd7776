/*
 * Checks whether the data source's screen state matches the chosen type: SCREEN_ON requires the
 * screen to be on, and SCREEN_OFF requires it to be off.
 */
package app.trigger

import app.constraint.Constraint
import app.datasource.ScreenDataSource

class ScreenStateTrigger(private val screenStateTriggerType: ScreenStateTriggerType, private val dataSource: ScreenDataSource) : Constraint(dataSource) {
    private val triggerType = screenStateTriggerType.triggerType

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return if (screenStateTriggerType == ScreenStateTriggerType.SCREEN_ON) {
            dataSource.isScreenOn()
        } else {
            !dataSource.isScreenOn()
        }
    }
}
