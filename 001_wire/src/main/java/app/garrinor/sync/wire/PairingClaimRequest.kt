/*
 * Holds code, deviceId and deviceName; platform is optional and is null when absent.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class PairingClaimRequest(
    val code: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String? = null,
)
