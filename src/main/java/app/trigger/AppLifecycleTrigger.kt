/*
 * Constraint for the app lifecycle event, satisfied when the given visibility trigger, which is
 * also its data source, reports the app as visible.
 */
package app.trigger

import app.constraint.Constraint

class AppLifecycleTrigger(private val dataSource: AppVisibilityTrigger) : Constraint(dataSource) {
    private val triggerType = ReceiverEvent.APP_LIFECYCLE

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return dataSource.isAppVisible()
    }
}
