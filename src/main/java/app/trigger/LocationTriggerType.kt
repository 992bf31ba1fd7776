/*
 * Pairs each location condition with the receiver event its trigger reports.
 */
package app.trigger

enum class LocationTriggerType (val triggerType: ReceiverEvent) {
    LOCATION_HAS_IMPROVED(ReceiverEvent.LOCATION_HAS_IMPROVED),
    LOCATION_EXPIRED(ReceiverEvent.LOCATION_EXPIRED)
}
