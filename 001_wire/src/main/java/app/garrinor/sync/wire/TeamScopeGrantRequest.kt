/*
 * Serializable request body that pairs an account ID with an envelope string.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class TeamScopeGrantRequest(val accountId: String, val envelope: String)
