/*
 * Writes a long through SharedPreferences apply, which updates memory at once and saves to disk in
 * the background.
 */
package app.core.preferences.impl

import android.content.SharedPreferences
import app.core.keyvalue.api.KeyValueRepository

class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueRepository {
    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
