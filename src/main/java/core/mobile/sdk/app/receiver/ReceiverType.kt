/*
 * Groups the platform broadcast actions for each trigger kind. TriggerReceiver puts every action
 * of a type into one filter when it registers that type.
 */
package core.mobile.sdk.app.receiver

import android.content.Intent
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

/** A group of trigger events and the broadcast actions that bring them. */
enum class ReceiverType(vararg val actions: String) {
    WIFI_STATE(WifiManager.WIFI_STATE_CHANGED_ACTION),
    /**
     * Types with two actions report both directions of a change, for example connected and
     * disconnected.
     */
    POWER_STATE(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED),
    DEVICE_SHUTDOWN(Intent.ACTION_SHUTDOWN),
    BATTERY_STATE(Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY),
    SCREEN_STATE(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF),
    CALL_STATE(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
}
