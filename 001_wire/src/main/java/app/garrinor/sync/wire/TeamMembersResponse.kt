package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Roster wrapper matching the `{ "members": [...] }` JSON shape.
 */
@Serializable
data class TeamMembersResponse(
    val members: List<TeamMemberDto>,
)
