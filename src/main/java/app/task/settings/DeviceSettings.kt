package app.task.settings

/** Device specific parameters of the task SDK. */
class DeviceSettings
