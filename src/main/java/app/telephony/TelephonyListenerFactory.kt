/*
 * Builds service-state listeners that share one optional telephony manager; each call creates and
 * registers a new listener.
 */
package app.telephony

import android.telephony.TelephonyManager

class TelephonyListenerFactory(private val telephonyManager: TelephonyManager?) {
    internal fun createStateListener(): ServiceStateListener {
        return ServiceStateListener(telephonyManager)
    }

}
