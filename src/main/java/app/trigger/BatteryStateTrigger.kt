/*
 * Decides whether the battery is in the OK or low state named by the trigger type. If the data
 * source holds a cached last battery action, that action decides the answer. Otherwise the sticky
 * battery-changed broadcast is read, its level is turned into a percentage and compared with a 15
 * percent threshold, and the matching action is cached for later calls.
 */
package app.trigger

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import app.constraint.Constraint
import app.datasource.BatteryDataSource

class BatteryStateTrigger(private val batteryStateTriggerType: BatteryStateTriggerType, private val dataSource: BatteryDataSource) : Constraint(dataSource) {
    private val triggerType = batteryStateTriggerType.triggerType

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return if (dataSource.getLastAction() != null) {
            if (batteryStateTriggerType == BatteryStateTriggerType.OK) {
                dataSource.getLastAction() == Intent.ACTION_BATTERY_OKAY
            } else {
                dataSource.getLastAction() == Intent.ACTION_BATTERY_LOW
            }
        } else {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver only returns the current sticky broadcast, which may be
            // null; missing extras then default to 1.
            val batteryStatus: Intent? = dataSource.context.registerReceiver(null, iFilter)

            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, 1) ?: 1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, 1) ?: 1
            // Level 12 with scale 100 gives 12.0, which counts as low. With no broadcast, 1 * 100
            // / 1 gives 100.0, which counts as OK.
            val batteryPct = level * 100 / scale.toFloat()

            val satisfied = (if (batteryStateTriggerType == BatteryStateTriggerType.OK) {
                batteryPct > 15
            } else {
                batteryPct <= 15
            })

            // Caching the result makes later calls take the first branch until the data source
            // records another action.
            dataSource.setLastAction(if (batteryPct <= 15)
                Intent.ACTION_BATTERY_LOW
            else
                Intent.ACTION_BATTERY_OKAY)
            satisfied

        }
    }

}
