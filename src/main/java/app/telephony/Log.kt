/*
 * Writes debug lines through Timber under the tag Telephony.
 */
package app.telephony

import timber.log.Timber

internal fun log(message: String) {
    Timber.tag("Telephony").d(message)
}
