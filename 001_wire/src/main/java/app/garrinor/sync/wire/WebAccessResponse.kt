/*
 * Serializable reply with one required flag, enabled, which has no default.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class WebAccessResponse(
    val enabled: Boolean,
)
