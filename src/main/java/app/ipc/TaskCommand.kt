/*
 * Lists the commands, from saving the device id time to enabling or disabling the SDK.
 */
package app.ipc

internal enum class TaskCommand {
    SAVE_DEVICE_ID_TIME,
    SCHEDULE_TASK,
    START_MONITORING,
    STOP_MONITORING,
    INITIALISE_TASKS,
    RESCHEDULE_TASKS,
    SET_CONSENT,
    ENABLE_SDK,
    DISABLE_SDK
}
