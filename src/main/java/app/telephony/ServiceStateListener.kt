/*
 * Registers itself for service-state changes as soon as it is built and forwards each change,
 * after logging it, to whatever observer is attached at that moment.
 */
package app.telephony

import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

class ServiceStateListener(telephonyManager: TelephonyManager?) : PhoneStateListener() {
    internal var observer: ServiceStateObserver? = null

    init {
        // A null manager leaves this listener unregistered, so no callbacks ever arrive.
        telephonyManager?.listen(this, LISTEN_SERVICE_STATE)
    }

    override fun onServiceStateChanged(serviceState: ServiceState) {
        log("onServiceStateChanged - $serviceState")
        observer?.serviceStateChanged(serviceState)
    }

    interface ServiceStateObserver {
        fun serviceStateChanged(serviceState: ServiceState?)
    }
}
