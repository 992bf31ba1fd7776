/*
 * Copies a stats record's operator and speed into a new HashMap under UDP-specific keys. Each call
 * returns a fresh map that the caller may change.
 */
package app.network.metrics

import core.mobile.sdk.app.data.network.NetworkStatsRecord
import core.mobile.sdk.domain.mapper.Converter

class UdpSpeedOperatorMapper : Converter<NetworkStatsRecord, MutableMap<String, Any>> {
    override fun convert(input: NetworkStatsRecord): MutableMap<String, Any> = hashMapOf(
            "UDP_NETWORK_OPERATOR" to input.networkOperator,
            "UDP_SPEED" to input.speed
    )
}
