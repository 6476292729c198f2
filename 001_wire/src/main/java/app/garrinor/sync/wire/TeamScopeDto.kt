package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * One scope of a team. [envelope] is this account's sealed scope key, absent without a grant;
 * [meta] is the encrypted scope name.
 */
@Serializable
internal data class TeamScopeDto(
    val scopeId: String,
    val keyEpoch: Long,
    val createdAt: Long,
    val envelope: String? = null,
    val meta: String? = null,
)
