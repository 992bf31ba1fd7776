/*
 * Pairs each battery state choice with the receiver event its trigger reports.
 */
package app.trigger

enum class BatteryStateTriggerType(val triggerType: ReceiverEvent) {
    OK(ReceiverEvent.BATTERY_OK),
    LOW(ReceiverEvent.BATTERY_LOW)
}
