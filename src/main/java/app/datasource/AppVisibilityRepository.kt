/*
 * Counts only once it is registered as activity lifecycle callbacks. Starting A, starting B, then
 * stopping A gives counts of 1, 2 and 1, so switching activities this way never shows zero. Every
 * change notifies all listeners, not only a change between zero and one.
 */
package app.datasource

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the app's started activities and tells its listeners when the count changes.
 * visibilityState picks which count AppVisibilityTrigger takes as visible.
 */
class AppVisibilityRepository : Application.ActivityLifecycleCallbacks {
    interface Listener {
        fun notifyListener()
    }

    var visibilityState = 0
    var activityCount = 0
    /**
     * A set, so adding one listener twice still notifies it once.
     */
    private val listeners = mutableSetOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun changeCount(by: Int) {
        activityCount += by
        listeners.toList().forEach { it.notifyListener() }
    }

    override fun onActivityStarted(activity: Activity) = changeCount(1)

    override fun onActivityStopped(activity: Activity) = changeCount(-1)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
