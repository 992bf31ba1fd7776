/*
 * A runtime-registered receiver that subscribes itself once per ReceiverType. On each broadcast,
 * it updates the matching data source from the intent and calls that source's notifyListener. The
 * registered set tracks subscribed types, and register is synchronized so concurrent calls cannot
 * both add the same one.
 */
package core.mobile.sdk.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.TelephonyManager
import app.datasource.DataSources

/**
 * Feeds the trigger data sources from the broadcasts of the receiver types registered, then
 * notifies the changed source's listener.
 */
class TriggerReceiver(private val context: Context, private val sources: DataSources) : BroadcastReceiver() {
    private val registered = mutableSetOf<ReceiverType>()

    @Synchronized
    fun register(type: ReceiverType) {
        // add returns false for a type that is already present, so a repeated call does nothing.
        if (!registered.add(type)) return
        val filter = IntentFilter().apply { type.actions.forEach(::addAction) }
        // From Android 13, a runtime receiver must declare whether it is exported. Not exported
        // keeps other apps from sending to it, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // For example, SCREEN_OFF sets screen-on to false, and a phone state change passes its
        // EXTRA_STATE string to the call source.
        val source = when (action) {
            Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED ->
                sources.power.apply { setPowerConnected(action == Intent.ACTION_POWER_CONNECTED) }
            Intent.ACTION_BATTERY_LOW, Intent.ACTION_BATTERY_OKAY -> sources.battery.apply { setLastAction(action) }
            Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF -> sources.screen.apply { setScreenOn(action == Intent.ACTION_SCREEN_ON) }
            TelephonyManager.ACTION_PHONE_STATE_CHANGED ->
                sources.call.apply { setState(intent.getStringExtra(TelephonyManager.EXTRA_STATE)) }
            // The else branch takes the remaining registered action, the wifi state change, and
            // also any action not listed here.
            Intent.ACTION_SHUTDOWN -> sources.shutdown
            else -> sources.wifi
        }
        // Runs after the update for every broadcast received.
        source.notifyListener()
    }
}
