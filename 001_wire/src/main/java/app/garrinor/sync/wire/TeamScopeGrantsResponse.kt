/*
 * Serializable wrapper that carries a list of TeamScopeGrantDto entries as one response.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class TeamScopeGrantsResponse(val grants: List<TeamScopeGrantDto>)
