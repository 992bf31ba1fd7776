/*
 * Compares the data source's call state with off-hook. ON_CALL requires off-hook, while
 * NOT_ON_CALL accepts any other state, including idle, ringing or null.
 */
package app.trigger

import android.telephony.TelephonyManager
import app.constraint.Constraint
import app.datasource.CallDataSource

class CallStateTrigger(private val callStateTriggerType: CallStateTriggerType, private val dataSource: CallDataSource) : Constraint(dataSource) {
    private val triggerType = callStateTriggerType.triggerType

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        return if (callStateTriggerType == CallStateTriggerType.ON_CALL) {
            dataSource.getState() == TelephonyManager.EXTRA_STATE_OFFHOOK
        } else {
            dataSource.getState() != TelephonyManager.EXTRA_STATE_OFFHOOK
        }
    }
}
