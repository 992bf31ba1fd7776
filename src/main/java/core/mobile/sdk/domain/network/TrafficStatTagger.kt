/*
 * Tags a thread's traffic for the platform's per-tag accounting; ThreadStatsTagger always applies
 * its one fixed tag.
 */
package core.mobile.sdk.domain.network

import android.net.TrafficStats

/**
 * Marks the traffic of a thread, so that the platform counts it apart.
 */
interface TrafficStatTagger {
    fun tagThread(thread: Thread)

    fun untagThread(thread: Thread)
}

/**
 * Tags through TrafficStats, which can tag only the calling thread; other threads are left alone.
 */
class ThreadStatsTagger(private val tag: Int) : TrafficStatTagger {
    override fun tagThread(thread: Thread) {
        if (thread === Thread.currentThread()) TrafficStats.setThreadStatsTag(tag)
    }

    override fun untagThread(thread: Thread) {
        // Clearing after the work means later traffic on a reused pool thread is not counted under
        // this tag.
        if (thread === Thread.currentThread()) TrafficStats.clearThreadStatsTag()
    }
}
