/*
 * Holds one constraint listener and lets subclasses ask it to re-check triggers, passing
 * themselves as the source. A subclass may override the accessor pair to keep the listener
 * elsewhere.
 */
package app.trigger

import app.constraint.ConstraintCallbacks

abstract class TriggerListenerHolder {
    private var listener: ConstraintCallbacks.Listener? = null

    open fun setListener(listener: ConstraintCallbacks.Listener?) {
        this.listener = listener
    }

    fun notifyListener() {
        // Does nothing when no listener is set.
        getListener()?.checkTriggers(this)
    }

    open fun getListener(): ConstraintCallbacks.Listener? {
        return this.listener
    }
}
