/*
 * Copies a stats record's operator and speed into a new HashMap under upload-specific keys. Each
 * call returns a fresh map the caller may change.
 */
package app.network.metrics

import core.mobile.sdk.app.data.network.NetworkStatsRecord
import core.mobile.sdk.domain.mapper.Converter

class UploadSpeedOperatorMapper : Converter<NetworkStatsRecord, MutableMap<String, Any>> {
    override fun convert(input: NetworkStatsRecord): MutableMap<String, Any> = hashMapOf(
            "UPLOAD_NETWORK_OPERATOR" to input.networkOperator,
            "UPLOAD_SPEED" to input.speed
    )
}
