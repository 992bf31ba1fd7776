/*
 * Turns a receiver event into a new trigger bound to the matching data source: power, boot,
 * shutdown, battery, screen, call, location or app visibility. Paired events share one trigger
 * class and differ only by its type value; e.g. BATTERY_LOW and BATTERY_OK both give a
 * BatteryStateTrigger on sources.battery. Only location triggers also get the validator. Any event
 * not listed yields null.
 */
package app.sdk.core.data.trigger

import app.constraint.Constraint
import app.datasource.DataSources
import app.location.LocationValidator
import app.trigger.*

/** Builds the trigger of an event on the SDK's data sources; Wi-Fi events have none. */
class TriggerFactory(private val sources: DataSources, private val locationValidator: LocationValidator) {
    // Each call builds a new trigger object, even for the same event.
    fun create(event: ReceiverEvent): Constraint? = when (event) {
        ReceiverEvent.POWER_CONNECTED -> PowerConnectedTrigger(PowerConnectedTriggerType.CONNECTED, sources.power)
        ReceiverEvent.POWER_DISCONNECTED -> PowerConnectedTrigger(PowerConnectedTriggerType.DISCONNECTED, sources.power)
        ReceiverEvent.DEVICE_BOOT -> DeviceBootTrigger(sources.boot)
        ReceiverEvent.DEVICE_SHUTDOWN -> DeviceShutdownTrigger(sources.shutdown)
        ReceiverEvent.BATTERY_LOW -> BatteryStateTrigger(BatteryStateTriggerType.LOW, sources.battery)
        ReceiverEvent.BATTERY_OK -> BatteryStateTrigger(BatteryStateTriggerType.OK, sources.battery)
        ReceiverEvent.SCREEN_ON -> ScreenStateTrigger(ScreenStateTriggerType.SCREEN_ON, sources.screen)
        ReceiverEvent.SCREEN_OFF -> ScreenStateTrigger(ScreenStateTriggerType.SCREEN_OFF, sources.screen)
        ReceiverEvent.ON_CALL -> CallStateTrigger(CallStateTriggerType.ON_CALL, sources.call)
        ReceiverEvent.NOT_ON_CALL -> CallStateTrigger(CallStateTriggerType.NOT_ON_CALL, sources.call)
        ReceiverEvent.LOCATION_HAS_IMPROVED ->
            LocationTrigger(LocationTriggerType.LOCATION_HAS_IMPROVED, sources.location, locationValidator)
        ReceiverEvent.LOCATION_EXPIRED -> LocationTrigger(LocationTriggerType.LOCATION_EXPIRED, sources.location, locationValidator)
        ReceiverEvent.APP_LIFECYCLE -> AppLifecycleTrigger(sources.appVisibility)
        else -> null
    }
}
