/*
 * Setting listener pushes the same value, null included, to every data source, so null detaches
 * them all. The list of sources is fixed when the monitor is built.
 */
package app.triggering

import app.constraint.ConstraintCallbacks
import app.trigger.TriggerListenerHolder

/** Hands its listener to every trigger data source. */
class TriggerMonitor(private val dataSources: List<TriggerListenerHolder>) {
    interface Listener : ConstraintCallbacks.Listener

    var listener: Listener? = null
        set(value) {
            field = value
            dataSources.forEach { it.setListener(value) }
        }
}
