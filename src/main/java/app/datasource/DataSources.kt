/*
 * Builds one data source per trigger type and gathers them in all. Battery and call keep a plain
 * value that their setters replace. Power and screen take their starting value from the system
 * when built. Location reads the platform on each call instead of keeping a value.
 */
package app.datasource

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.PowerManager
import app.core.data.WifiStateSource
import app.trigger.AppVisibilityTrigger
import app.trigger.TriggerListenerHolder

/**
 * The trigger data sources. Setters only store a value: the broadcast that brings it notifies the
 * listener, since triggers also set values while they are checked.
 */
class BatteryDataSource(val context: Context) : TriggerListenerHolder() {
    /**
     * Null until the first battery action is set.
     */
    private var lastAction: String? = null

    fun getLastAction() = lastAction

    fun setLastAction(action: String?) {
        lastAction = action
    }
}

class CallDataSource : TriggerListenerHolder() {
    /**
     * Null until a call state is set.
     */
    private var state: String? = null

    fun getState() = state

    fun setState(state: String?) {
        this.state = state
    }
}

class DeviceBootDataSource : TriggerListenerHolder()

class DeviceShutdownDataSource : TriggerListenerHolder()

data class LocationValue(val location: Location?)

/** The last fix any app received; none without a location permission. */
class LocationDataSource(private val context: Context) : TriggerListenerHolder() {
    /**
     * A missing location permission surfaces as SecurityException and becomes a LocationValue
     * holding null, so callers always get a wrapper.
     */
    fun getValue() = LocationValue(try {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
    } catch (e: SecurityException) {
        null
    })
}

/** Starts from the plugged state of the last battery broadcast. */
class PowerDataSource(context: Context) : TriggerListenerHolder() {
    /**
     * A null receiver only returns the sticky battery broadcast and registers nothing. With no
     * such broadcast, or a plug type of 0, power counts as disconnected.
     */
    private var connected = (context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0

    fun isPowerConnected() = connected

    fun setPowerConnected(connected: Boolean) {
        this.connected = connected
    }
}

class ScreenDataSource(context: Context) : TriggerListenerHolder() {
    /**
     * Read once at construction; after that only setScreenOn changes it.
     */
    private var screenOn = (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    fun isScreenOn() = screenOn

    fun setScreenOn(on: Boolean) {
        screenOn = on
    }
}

/** All data sources of the SDK's triggers, one of each. */
class DataSources(context: Context, appVisibilityRepository: AppVisibilityRepository) {
    val battery = BatteryDataSource(context)
    val call = CallDataSource()
    val boot = DeviceBootDataSource()
    val shutdown = DeviceShutdownDataSource()
    val location = LocationDataSource(context)
    val power = PowerDataSource(context)
    val screen = ScreenDataSource(context)
    val appVisibility = AppVisibilityTrigger(appVisibilityRepository)
    val wifi = WifiStateSource()

    /**
     * Fixed at construction in this order. The properties and the list refer to the same objects.
     */
    val all: List<TriggerListenerHolder> = listOf(battery, call, boot, shutdown, location, power, screen, appVisibility, wifi)
}
