package app.task.store

import app.core.keyvalue.api.KeyValueRepository
import app.core.preferences.impl.SharedPreferencesStore

/** Utility class to get device boot time. */
class BootTimeTracker(private val keyValueRepository: KeyValueRepository) {

  /**
   * Stays -1 until saveBootTime runs. It is not loaded from storage.
   */
  var bootTime: Long = -1L
    private set

  fun currentTimeMillis(): Long = System.currentTimeMillis()

  fun now(): Long = currentTimeMillis()

  /** Stores the current time as the device boot time. */
  fun saveBootTime() {
    // The store line requires a SharedPreferencesStore, otherwise the cast throws.
    bootTime = System.currentTimeMillis()
    (keyValueRepository as SharedPreferencesStore).putLong("device_boot_time", bootTime)
  }
}
