package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One activity row: a [TeamSessionEventRequest] with the author and time the server adds.
 */
@Serializable
data class TeamActivityDto(
    val accountId: String,
    val recordId: String,
    val kind: String,
    val at: Long,
    val durationSec: Long? = null,
)
