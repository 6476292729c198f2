/*
 * Serializable request body carrying an account id and a password.
 */
package app.garrinor.sync.wire

import kotlinx.serialization.Serializable

@Serializable
data class WebLoginRequest(
    val accountId: String,
    val password: String,
)
