/*
 * Compares a fix's time with BootTimeTracker.now(), allowing 600000 ms: a fix 9 minutes old
 * passes, while one 11 minutes old, or null, fails.
 */
package app.location

import android.location.Location
import app.task.store.BootTimeTracker

/** A location is valid while it is at most MAX_AGE_MS old. */
class LocationValidator(private val clock: BootTimeTracker) {
    fun isValid(location: Location?) = location != null && clock.now() - location.time <= MAX_AGE_MS

    companion object {
        const val MAX_AGE_MS = 10 * 60 * 1000L
    }
}
