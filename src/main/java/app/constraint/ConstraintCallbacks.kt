/*
 * Declares the callback that receives a trigger data source whose triggers are to be checked.
 */
package app.constraint

import app.trigger.TriggerListenerHolder

interface ConstraintCallbacks {
    interface Listener {
        fun checkTriggers(triggerDataSource: TriggerListenerHolder)
    }
}
