/*
 * Serializable invite payload whose role becomes "viewer" when the field is omitted.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class TeamInviteRequest(
    val accountId: String,
    val envelope: String,
    val role: String = "viewer",
)
