/*
 * Collapses each broadcast event into the kind of receiver that reports it. Paired events such as
 * on and off share one type, so the type alone cannot tell which state occurred.
 */
package app.events

import core.mobile.sdk.app.receiver.ReceiverType
import app.trigger.ReceiverEvent
import core.mobile.sdk.domain.mapper.Converter

class ReceiverTypeMapper : Converter<ReceiverEvent, ReceiverType?> {
    override fun convert(input: ReceiverEvent): ReceiverType? =
            when(input) {
                // Connection changes and radio on/off all fall under one Wi-Fi receiver type.
                ReceiverEvent.WIFI_ON,
                ReceiverEvent.WIFI_OFF,
                ReceiverEvent.WIFI_CONNECTED,
                ReceiverEvent.WIFI_DISCONNECTED -> ReceiverType.WIFI_STATE
                ReceiverEvent.POWER_CONNECTED,
                ReceiverEvent.POWER_DISCONNECTED -> ReceiverType.POWER_STATE
                // Shutdown is the one event here that maps to a type of its own.
                ReceiverEvent.DEVICE_SHUTDOWN -> ReceiverType.DEVICE_SHUTDOWN
                ReceiverEvent.BATTERY_LOW,
                ReceiverEvent.BATTERY_OK -> ReceiverType.BATTERY_STATE
                ReceiverEvent.SCREEN_ON,
                ReceiverEvent.SCREEN_OFF -> ReceiverType.SCREEN_STATE
                // Because of the else branch, a newly added event compiles without error and
                // quietly maps to null until it is listed.
                ReceiverEvent.ON_CALL,
                ReceiverEvent.NOT_ON_CALL -> ReceiverType.CALL_STATE
                // Events without a receiver type are not mapped
                else -> null
            }
}
