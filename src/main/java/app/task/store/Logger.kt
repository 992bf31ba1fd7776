/*
 * Gives this package one internal name, logger, for app.logging.Log.
 */
package app.task.store

import app.logging.Log

internal val logger = Log
