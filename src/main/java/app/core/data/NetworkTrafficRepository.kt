/*
 * Keeps the flag in an AtomicBoolean, so threads can read and set it without locking.
 */
package app.core.data

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One flag: set while a network-intensive task runs, cleared when a network task finishes.
 */
class NetworkTrafficRepository {
    val intensiveWork = AtomicBoolean(false)
}
