package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Opens an account. [srpSalt] and [verifier] are the SRP-6a pair (hex) the server checks sign-ins
 * against; [wrappedDataKey] is the data key sealed under the account password, opaque to the
 * server.
 */
@Serializable
internal data class RegisterRequest(
    val accountId: String,
    val srpSalt: String,
    val verifier: String,
    val wrappedDataKey: String,
)
