/*
 * Pairs each power connection choice with the receiver event its trigger reports.
 */
package app.trigger

enum class PowerConnectedTriggerType (val triggerType: ReceiverEvent) {
    CONNECTED(ReceiverEvent.POWER_CONNECTED),
    DISCONNECTED(ReceiverEvent.POWER_DISCONNECTED)
}
