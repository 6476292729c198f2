package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * The client's SRP-6a answer: its public value [a] and proof [m1] (hex), with the device that
 * signs in. The server answers with a [VerifyResponse].
 */
@Serializable
internal data class VerifyRequest(
    val accountId: String,
    val a: String,
    val m1: String,
    val deviceId: String,
    val deviceName: String,
    val platform: String? = null,
)
