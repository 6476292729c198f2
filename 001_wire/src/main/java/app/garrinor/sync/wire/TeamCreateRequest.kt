package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** Request to create a new team. */
@Serializable
data class TeamCreateRequest(
    val teamId: String,
)
