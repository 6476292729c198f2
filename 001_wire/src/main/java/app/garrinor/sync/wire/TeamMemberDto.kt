/*
 * Serializable member record; missing lastSeenAt or devices fields decode as null.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class TeamMemberDto(
    val accountId: String,
    val role: String,
    val status: String,
    val createdAt: Long,
    val lastSeenAt: Long? = null,
    val devices: Int? = null,
)
