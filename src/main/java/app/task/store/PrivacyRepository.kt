/*
 * Reads the consent flag, which is false until the key consent has been stored.
 */
package app.task.store

import android.content.SharedPreferences

/** Whether the user consented to data collection, as the host app stored it in the SDK preferences. */
class PrivacyRepository(private val prefs: SharedPreferences) {
    fun hasConsent() = prefs.getBoolean("consent", false)
}
