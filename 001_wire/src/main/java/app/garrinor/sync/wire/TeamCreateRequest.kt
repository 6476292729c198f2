package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Request to create a new team: the creator's sealed team key [envelope] and the encrypted team
 * name [meta].
 */
@Serializable
data class TeamCreateRequest(
    val teamId: String,
    val envelope: String? = null,
    val meta: String? = null,
)
