/*
 * The outcomes a download listener receives; the object cases carry no data and are single
 * instances.
 */
package core.mobile.sdk.domain.network

/**
 * How a download ended.
 */
sealed class DownloadResult {
    class SuccessResult(val bytes: ByteArray) : DownloadResult()
    class FailureResult(val error: Exception) : DownloadResult()
    object NetworkErrorResult : DownloadResult()
    object NotModifiedResult : DownloadResult()
}
