/*
 * Logs reports at error level under the CrashReporter tag, prefixed by their mode.
 */
package app.logging

import android.util.Log

/**
 * Records the problems worth a crash report in the log.
 */
open class CrashReporter {
    open fun log(mode: Mode, message: String) {
        Log.e("CrashReporter", "$mode: $message")
    }
}
