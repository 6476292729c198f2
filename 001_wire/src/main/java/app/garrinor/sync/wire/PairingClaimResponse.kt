package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** Response to a pairing claim: the account, its encrypted data key and the issued tokens. */
@Serializable
data class PairingClaimResponse(
    val accountId: String,
    val encryptedDataKey: String,
    val accessToken: String,
    val refreshToken: String,
)
