/*
 * Results and progress go to a DownloadListener, and progress counts the bytes received so far
 * against the total.
 */
package core.mobile.sdk.domain.network

/**
 * Fetches a URL and reports progress and the result to its listener.
 */
interface Downloader {
    fun download(url: String, headers: Map<String, String>, retryHttpAttemptNumber: Int)

    interface DownloadListener {
        fun onResult(result: DownloadResult)

        fun onProgress(bytesSoFar: Int, total: Int)
    }
}
