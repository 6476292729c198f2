/*
 * Serializable payload whose only field is a list of TeamDto entries.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class TeamsResponse(val teams: List<TeamDto>)
