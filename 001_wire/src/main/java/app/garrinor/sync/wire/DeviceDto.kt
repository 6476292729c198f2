package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One linked device of the account. Names mirror [PairingClaimRequest]; a revoked device stays
 * listed until the server drops it.
 */
@Serializable
internal data class DeviceDto(
    val deviceId: String,
    val deviceName: String? = null,
    val platform: String? = null,
    val createdAt: Long,
    val lastSeenAt: Long? = null,
    val revoked: Boolean = false,
)
