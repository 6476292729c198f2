package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Body of a team member role change; [role] is the requested role.
 */
@Serializable
data class TeamRoleChangeRequest(
    val role: String,
)
