package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One encrypted record as pushed and pulled. [payload] is base64 ciphertext under the data key
 * (or a team scope key, with its [keyEpoch]); the server adds [seq] and [deviceId] on pull.
 */
@Serializable
data class RecordDto(
    val id: String,
    val kind: String,
    val payload: String,
    val updatedAt: Long,
    val deleted: Boolean = false,
    val seq: Long? = null,
    val deviceId: String? = null,
    val keyEpoch: Long? = null,
)
