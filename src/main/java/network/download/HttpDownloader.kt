/*
 * Fetches a URL with GET and reports one outcome to the listener. That outcome is
 * NotModifiedResult on HTTP 304, SuccessResult with the full body bytes otherwise,
 * NetworkErrorResult for unknown host, no route or exhausted timeout retries, or FailureResult
 * wrapping any other exception. download tags the current thread for traffic stats before
 * connecting and untags it in finally. Timeouts go to handleFailure, which calls download again.
 * Results and progress reach callers only through listener, so it must be set first; with no
 * listener the outcome is dropped.
 */
package network.download

import core.mobile.sdk.domain.network.DownloadResult.FailureResult
import core.mobile.sdk.domain.network.DownloadResult.NetworkErrorResult
import core.mobile.sdk.domain.network.DownloadResult.NotModifiedResult
import core.mobile.sdk.domain.network.DownloadResult.SuccessResult
import core.mobile.sdk.domain.network.Downloader
import core.mobile.sdk.domain.network.TrafficStatTagger
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException
import javax.net.ssl.HttpsURLConnection

class HttpDownloader(val trafficStatTagger: TrafficStatTagger) :
        Downloader {
    var listener: Downloader.DownloadListener? = null

    fun handleFailure(url: String, headers: Map<String, String>, retryAttempt: Int) {
        // Give up after the third retry
        if (retryAttempt == 3) {
            listener?.onResult(NetworkErrorResult)
        } else {
            val nextRetryHttpAttemptNumber = retryAttempt + 1
            // Recursively download again and increment HTTP retry attempt counter.
            download(url, headers, nextRetryHttpAttemptNumber)
        }
    }

    override fun download(url: String,
                          headers: Map<String, String>,
                          retryHttpAttemptNumber: Int) {
        try {
            trafficStatTagger.tagThread(Thread.currentThread())
            val connection = openConnection(url, headers)
            // Any other status goes to readStream. For status 400 and above,
            // HttpURLConnection.getInputStream throws, so those end as FailureResult.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                listener?.onResult(NotModifiedResult)
            } else {
                val outputStream = readStream(connection)
                listener?.onResult(SuccessResult(outputStream.toByteArray()))
            }
        } catch (err: Exception) {
            when (err) {
                //  Catching SocketTimeoutException will trigger additional retries
                is SocketTimeoutException ->
                    handleFailure(url, headers, retryHttpAttemptNumber)
                is UnknownHostException, is NoRouteToHostException ->
                    listener?.onResult(NetworkErrorResult)
                else ->
                    listener?.onResult(FailureResult(err))
            }
        } finally {
            trafficStatTagger.untagThread(Thread.currentThread())
        }
    }

    fun openConnection (url: String, requestHeaders: Map<String, String>) =
            with(URL(url).openConnection().let {
                if (url.startsWith("https", true)) {
                    it as HttpsURLConnection
                } else {
                    it as HttpURLConnection
                }
            }) {
                requestMethod = "GET"
                // Connect and read each time out after 60000 ms, one minute. Going past either
                // limit throws SocketTimeoutException, which is the retried case.
                connectTimeout = 60000
                readTimeout = 60000
                requestHeaders.map { header ->
                    setRequestProperty(header.key, header.value) }

                // The connection is already connected when returned, so download can read
                // responseCode straight away.
                connect()
                this
            }

    /**
     * Reads the whole body into memory in 1024-byte chunks and reports progress after each read,
     * including the final read that returns -1. For a 2500-byte body read in full chunks, progress
     * goes 1024, 2048, 2500, 2500.
     */
    fun readStream(connection: URLConnection): ByteArrayOutputStream {
        val outputStream = ByteArrayOutputStream()
        connection.getInputStream().use {
            // available() is only the byte count readable without blocking and may be 0. The
            // reported total is an estimate and can be smaller than the bytes actually read.
            val estimatedTotal = it.available()
            val buffer = ByteArray(1024)
            do {
                val readCount = it.read(buffer)
                if (readCount > 0) {
                    outputStream.write(buffer, 0, readCount)
                }

                listener?.onProgress(outputStream.size(), estimatedTotal)
            } while (readCount != -1)
        }
        return outputStream
    }
}
