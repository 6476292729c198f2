package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One team this account belongs to or is invited to. [envelope] is this account's sealed team
 * key for [keyEpoch], absent until the invite is accepted; [meta] is the encrypted team name.
 */
@Serializable
internal data class TeamDto(
    val teamId: String,
    val role: String,
    val status: String,
    val keyEpoch: Long,
    val createdAt: Long,
    val envelope: String? = null,
    val meta: String? = null,
)
