package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Request that opens a pairing. [ttlSeconds] is optional and is left out of the encoded form when null.
 */
@Serializable
data class PairingStartRequest(
    val encryptedDataKey: String,
    val ttlSeconds: Long? = null,
)
