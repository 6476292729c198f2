package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

/**
 * Request body carrying an optional password; null when none is given.
 */
@Serializable
data class WebPasswordRequest(
    val password: String? = null,
)
