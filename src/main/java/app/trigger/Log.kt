/*
 * Forwards this package's debug lines to Log.d from app.logging.
 */
package app.trigger

import app.logging.Log

internal fun log(message: String) = Log.d(message)
