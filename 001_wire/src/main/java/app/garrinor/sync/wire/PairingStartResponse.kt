/*
 * Serializable wire payload holding a pairing code and its expiry time as a Long.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class PairingStartResponse(
    val code: String,
    val expiresAt: Long,
)
