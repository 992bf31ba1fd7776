/*
 * TaskMapper stores these constants by name and reads them back with valueOf, so renaming one
 * breaks stored tasks.
 */
package app.trigger

/** The events a trigger reports. */
enum class ReceiverEvent {
    WIFI_ON,
    WIFI_OFF,
    WIFI_CONNECTED,
    WIFI_DISCONNECTED,
    POWER_CONNECTED,
    POWER_DISCONNECTED,
    DEVICE_BOOT,
    DEVICE_SHUTDOWN,
    BATTERY_LOW,
    BATTERY_OK,
    SCREEN_ON,
    SCREEN_OFF,
    ON_CALL,
    NOT_ON_CALL,
    LOCATION_HAS_IMPROVED,
    LOCATION_EXPIRED,
    APP_LIFECYCLE
}
