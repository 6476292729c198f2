package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Rekey request body: the [newEpoch] together with the
 * [envelopes] to distribute for it.
 */
@Serializable
data class TeamRekeyRequest(
    val newEpoch: Long,
    val envelopes: List<RekeyEnvelopeDto>,
)
