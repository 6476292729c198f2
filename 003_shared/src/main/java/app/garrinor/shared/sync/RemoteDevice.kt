package app.garrinor.shared.sync

/**
 * A device linked to the account, as the server lists it. [current] marks this device; [name]
 * and [platform] are what the device reported, untrusted.
 */
data class RemoteDevice(
    val id: String,
    val name: String?,
    val platform: String?,
    val current: Boolean,
    val revoked: Boolean,
    val lastSeenAt: Long? = null,
)
