/*
 * Pairs each call state choice with the receiver event its trigger reports.
 */
package app.trigger

enum class CallStateTriggerType (val triggerType: ReceiverEvent) {
    ON_CALL(ReceiverEvent.ON_CALL),
    NOT_ON_CALL(ReceiverEvent.NOT_ON_CALL)
}
