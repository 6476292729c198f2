/*
 * Serializable record that pairs an account ID with a numeric creation time.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class TeamScopeGrantDto(val accountId: String, val createdAt: Long)
