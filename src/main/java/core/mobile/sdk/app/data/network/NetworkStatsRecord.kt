package core.mobile.sdk.app.data.network

/**
 * A speed measured on a network operator.
 */
data class NetworkStatsRecord(val networkOperator: String, val speed: Long)
