/*
 * Serializable payload whose only field is a list of TeamScopeDto entries.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class TeamScopesResponse(val scopes: List<TeamScopeDto>)
