/*
 * Keeps the latest service state reported by a listener. The listener is built on the given
 * handler's thread and linked to this monitor only when the posted task runs.
 */
package app.telephony

import android.os.Handler
import android.telephony.ServiceState

class ServiceStateMonitor(private val phoneStateListenerFactory: TelephonyListenerFactory, handler: Handler) : ServiceStateListener.ServiceStateObserver {
    /**
     * This is assigned only inside the posted task, so reading it before that task runs throws.
     */
    internal lateinit var telephonyPhoneStateListener: ServiceStateListener
    private var serviceState: ServiceState? = null

    private fun setServiceState(serviceState: ServiceState?) {
        log("Service state changed: " + serviceState)
        this.serviceState = serviceState
    }

    override fun serviceStateChanged(serviceState: ServiceState?) {
        setServiceState(serviceState)
    }

    init {
        // Until this block runs, no listener exists and changes are missed.
        handler.post {
            telephonyPhoneStateListener = phoneStateListenerFactory.createStateListener()
            telephonyPhoneStateListener.observer = this@ServiceStateMonitor
        }
    }
}
