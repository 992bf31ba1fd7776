/*
 * Copies a stats record's operator and speed into a new HashMap under video-specific keys. Each
 * call returns a fresh map the caller may change.
 */
package app.network.metrics

import core.mobile.sdk.app.data.network.NetworkStatsRecord
import core.mobile.sdk.domain.mapper.Converter

class VideoSpeedOperatorMapper : Converter<NetworkStatsRecord, MutableMap<String, Any>> {
    override fun convert(input: NetworkStatsRecord): MutableMap<String, Any> = hashMapOf(
            "VIDEO_NETWORK_OPERATOR" to input.networkOperator,
            "VIDEO_SPEED" to input.speed
    )
}
