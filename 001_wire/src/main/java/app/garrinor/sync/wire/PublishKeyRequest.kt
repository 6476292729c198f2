/*
 * Serializable request body carrying two public keys, each encoded as a String.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class PublishKeyRequest(
    val publicKey: String,
    val signPublicKey: String,
)
