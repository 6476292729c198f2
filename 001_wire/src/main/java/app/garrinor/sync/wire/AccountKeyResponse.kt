/*
 * Holds an account ID and two public key strings for kotlinx serialization.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class AccountKeyResponse(
    val accountId: String,
    val publicKey: String,
    val signPublicKey: String,
)
