/*
 * Connects the app visibility repository to a constraint listener. Setting a listener subscribes
 * this object to repository updates, and clearing it unsubscribes.
 */
package app.trigger

import app.constraint.ConstraintCallbacks
import app.datasource.AppVisibilityRepository

class AppVisibilityTrigger(private val appVisibilityRepository: AppVisibilityRepository) : TriggerListenerHolder(), AppVisibilityRepository.Listener {

    /**
     * Replaces the base holder's field; the overrides below make the base notifyListener read this
     * one.
     */
    private var listener: ConstraintCallbacks.Listener? = null

    override fun setListener(listener: ConstraintCallbacks.Listener?) {
        this.listener = listener
        if (listener == null) {
            appVisibilityRepository.removeListener(this)
        } else {
            appVisibilityRepository.addListener(this)
        }
    }

    override fun getListener(): ConstraintCallbacks.Listener? {
        return this.listener
    }

    fun isAppVisible(): Boolean {
        // True for state 1 with no activities, or state 0 with at least one. For example, state 0
        // with count 2 gives true, and state 1 with count 1 gives false. Any other state value
        // gives false.
        return (appVisibilityRepository.visibilityState == 1 && appVisibilityRepository.activityCount < 1) || (appVisibilityRepository.visibilityState == 0 && appVisibilityRepository.activityCount > 0)
    }

}
