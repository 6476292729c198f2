package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One event of the watch stream: [type] is `account` (with the new [cursor]), `team` or `shares`
 * (with the [teamId]) or `membership`.
 */
@Serializable
internal data class SignalDto(
    val type: String,
    val cursor: Long? = null,
    val teamId: String? = null,
)
