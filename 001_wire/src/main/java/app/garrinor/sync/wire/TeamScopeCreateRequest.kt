package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/** Opens a scope: the creator's sealed scope key [envelope] and the encrypted scope name [meta]. */
@Serializable
data class TeamScopeCreateRequest(val envelope: String, val meta: String)
