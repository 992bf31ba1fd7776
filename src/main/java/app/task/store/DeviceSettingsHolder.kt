/*
 * Keeps device settings in memory; they stay null until a caller assigns them.
 */
package app.task.store

import app.core.keyvalue.api.KeyValueRepository
import app.task.settings.DeviceSettings

/** Holds device specific params. */
class DeviceSettingsHolder(private val keyValueRepository: KeyValueRepository) {

  var deviceSettings: DeviceSettings? = null
}
