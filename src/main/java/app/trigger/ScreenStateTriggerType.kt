/*
 * Pairs each screen state choice with the receiver event its trigger reports.
 */
package app.trigger

enum class ScreenStateTriggerType (val triggerType: ReceiverEvent) {
    SCREEN_ON(ReceiverEvent.SCREEN_ON),
    SCREEN_OFF(ReceiverEvent.SCREEN_OFF)
}
