package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

// per-account rewrap result: accountId to the new envelope. both keys are required.
@Serializable
data class RekeyEnvelopeDto(
    val accountId: String,
    val envelope: String,
)
