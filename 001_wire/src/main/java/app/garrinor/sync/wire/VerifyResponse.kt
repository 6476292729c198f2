/*
 * Serializable reply carrying m2 plus access and refresh tokens.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class VerifyResponse(
    val m2: String,
    val accessToken: String,
    val refreshToken: String,
    val reactivated: Boolean = false,
)
